/*
 * Holds a 63-byte buffer plus a set of public boolean flags and int counters, all starting false
 * or 0, and can be copied with clone.
 */
package com.dorvinix.printer;

public class PrintSettings implements Cloneable {
	/**
	 * Object.clone copies fields shallowly, so a clone shares this same array with the original,
	 * and writes through either are seen by both.
	 */
	public byte[] buffer=new byte[63];	

	public boolean flagA=false;
	public boolean flagB=false;
	public boolean flagByte=false;
	public boolean flagC=false;
	public boolean flagCase=false;
	public int charCount=0;
	public boolean flagDo2=false;
	public boolean flagE=false;
	public boolean flagElse=false;
	public boolean flagF=false;
	public boolean flagFor=false;
	public boolean flagG=false;
	public boolean flagGoto=false;
	public boolean flagH=false;
	public boolean flagI=false;
	public int ifCount=0;
	public boolean flagInt=false;
	public boolean flagJ=false;
	public boolean flagK=false;
	public boolean flagL=false;
	public boolean flagLong=false;
	public boolean flagM=false;
	public boolean flagN=false;
	public boolean flagNew=false;
	public boolean flagO=false;
	public int pCount=0;
	public boolean flagQ=false;
	public boolean flagR=false;
	public boolean flagTry=false;
	public boolean flagVoid=false;
	
	@Override
	public Object clone() {
		PrintSettings o = null;
        try {
            // The class implements Cloneable, so super.clone does not throw here and the null path
            // is not reached.
            o = (PrintSettings)super.clone();
        } catch (CloneNotSupportedException e) {
            // returns null
        }
        return o;
	}
}
