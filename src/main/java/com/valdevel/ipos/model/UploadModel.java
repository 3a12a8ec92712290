/*
 * A base for models that upload themselves: uploadItem reports success, and close does nothing
 * unless overridden.
 */
package com.valdevel.ipos.model;

import com.bi.model.Model;

public abstract class UploadModel extends Model {
	
	public void close() {}
	
	public abstract boolean uploadItem();
	
}
