/*
 * Holds a list of items in a ListConnector and binds it into an Android layout as a ViewPager, a
 * ListView or the item view itself, with an optional EditText that filters it as the user types.
 * Content comes from constructor arrays or collections, from add, or from setTimeline, which can
 * first show a list cached under an id and then replace it with an asynchronous Request result.
 * getData wires the views each time the layout is bound. overrideChild lets a parent model adjust
 * each row and then reports the tapped item to onSelect.
 */
package com.bi.model;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bi.Request;
import com.bi.Util;
import com.bi.util.ListConnector;
import com.valdevel.ipos.R;
import com.viewpagerindicator.PageIndicator;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class Models<T> extends Model implements TextWatcher, TextView.OnEditorActionListener{
	private static final long serialVersionUID = -6037613725422667738L;
	
	/**
	 * Backing list; the URL constructors leave it null until getTimeline or add creates one.
	 */
	public ListConnector<T> timeline;
	public int layout;
	public transient int list_id = R.id.list;
	public transient int filter_id = R.id.filter;
	public transient int indicator_id = R.id.indicator;
	public transient int pager_id = R.id.pager;
	public String title;
	protected transient String url;
	protected transient String keyword;
	protected transient Class<T[]> cls;
	protected transient Model parent;
	public String id;
	protected transient Thread update_thread;
	protected transient Util.ReturnInterface<T> onSelect;
	static public final int perPage = 20;
	protected transient boolean isReverse = false;
	protected transient int currentPage = 1; 
	
	public Models<T> setListId(int list_id){
		this.list_id = list_id;
		return this;
	}
	
	public Models<T> setPagerId(int pager_id){
		this.pager_id = pager_id;
		return this;
	}
	
	public Models<T> setIndicatorId(int indicator_id){
		this.indicator_id = indicator_id;
		return this;
	}
	
	public Models<T> setFilterId(int filter_id){
		this.filter_id = filter_id;
		return this;
	}
	
	@Override
	public String getId(){
		// An empty id falls back to the id that Model derives.
		return isEmpty(id)?super.getId():id;
	}
	
	public Models<T> setId(String id){
		this.id = id;
		return this;
	}
	public Models(ListConnector<T> timeline){
		this.layout = R.layout.listview;
		this.timeline = timeline;
		title = "Timeline@"+this.timeline.hashCode();
		// Registering the model lets the connector reach it; the collection constructors skip this
		// and rely on getData, which re-registers on every bind.
		this.timeline.setModel(this);
	}
	public Models(String title, int layout, ListConnector<T> timeline){
		this.layout = layout;
		this.title = title;
		this.timeline = timeline;
		this.timeline.setModel(this);
	}
	
	public Models(String title, int layout, Collection<T> arrays){
		this.title = title;
		this.layout = layout;
		this.timeline = new ListConnector<T>();
		this.timeline.addAll(arrays);
	}
	
	public Models(String title, int layout, T... arrays){
		this(title, layout, Arrays.asList(arrays));
	}
	public Models(T... arrays){
		this.layout = R.layout.listview;
		this.timeline = new ListConnector<T>();
		this.timeline.addAll(Arrays.asList(arrays));
		title = "Timeline@"+timeline.hashCode();
	}
	
	/**
	 * URL constructors leave timeline null; getTimeline creates an empty connector lazily.
	 */
	public Models(String url, String title, int layout, Class<T[]> cls){
		this.url = url;
		this.layout = layout;
		this.title = title;
		this.cls = cls;
	}
	
	public Models(String url, String title, int layout){
		this.url = url;
		this.layout = layout;
		this.title = title;
	}
	
	public Models(Collection<T> arrays){
		this.layout = R.layout.listview;
		this.timeline = new ListConnector<T>();
		this.timeline.addAll(arrays);
		title = "Timeline@"+timeline.hashCode();
	}
	
	public ListConnector<T> getTimeline(){
		// Lazy creation means callers of this method never receive null.
		if(timeline==null)
			timeline = new ListConnector<T>();
		return timeline;
	}
	
	@Override
	public CharSequence getTitle(){
		return title;
	}
	
	public CharSequence gettext(){
		return title;
	}

	@Override
	public int getLayout() {
		return layout;
	}
	
	@Override
	public ArrayAdapter getAdapter(View list, List timeline) {
		return super.getAdapter(list, timeline);
	}
	
	@Override
	public boolean getData(final View item, int position){
		// Re-registering on each bind covers constructors that never called setModel.
		getTimeline().setModel(this);
		View list = item.findViewById(list_id);
		if(list!=null&&list instanceof ListView){
			ListView lview = (ListView)list;
			// A positive header count means this model wants a header: it is added the first time,
			// and later binds refresh the first laid-out child, which is taken to be that header;
			// the footer uses the last child the same way.
			if(getHeader(lview)>0){
				if(lview.getHeaderViewsCount()<=0)
					addHeader(lview, lview.getParent());
				else if(lview.getChildAt(0)!=null)
					setHeader(lview.getChildAt(0));
			}
			if(getFooter(lview)>0){
				if(lview.getFooterViewsCount()<=0){
					addFooter(lview, lview.getParent());
				}else if(lview.getChildAt(lview.getChildCount()-1)!=null)
					setFooter(lview.getChildAt(lview.getChildCount()-1));
			}
		}
		
		final View filter = item.findViewById(filter_id);
		if(filter!=null&&filter instanceof EditText){
			final EditText search = (EditText)filter;
			// Focusing the field clears old text, and the text watcher then applies the empty
			// filter.
			search.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus)
						search.setText("");
				}
			});
			search.setOnKeyListener(new android.view.View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Back pressed while text is present clears both the field and the search and
					// consumes the key; with an empty field it returns false, so back keeps its
					// normal meaning.
					if(search.isFocused()&&keyCode == android.view.KeyEvent.KEYCODE_BACK&&event.getAction()==android.view.KeyEvent.ACTION_DOWN){
						if(search.getText().toString().length()>0){
							search.setText("");
							Models.this.search("");
							return true;
						}
					}
					return false;
				}
			});
			// Each keystroke filters through onTextChanged; the keyboard action runs search with
			// the full text.
			search.addTextChangedListener(this);
			search.setOnEditorActionListener(this);
		}
		
		View view2 = item.findViewById(pager_id);
		if(view2!=null&&view2 instanceof ViewPager){
			ViewPager view = (ViewPager)view2;
			// The pager gets the timeline through setField under its own id, then links any
			// PageIndicator stored in its tag; an adapter with exactly one page hides the
			// indicator.
			setField(view, view.getId(), getTimeline());
			if(view.getTag(R.id.indicator) instanceof PageIndicator){
				PageIndicator indicator = (PageIndicator)view.getTag(R.id.indicator);
				indicator.setViewPager((ViewPager)view);
				if(((ViewPager)view).getAdapter().getCount()==1)
					((View)indicator).setVisibility(View.GONE);
			}
		}else if((view2=item.findViewById(list_id))!=null){
			setField(view2, view2.getId(), getTimeline());
		}else
			setField(item, item.getId(), getTimeline());
		// The indicator tag is stored after the pager branch has already read it, so the first
		// bind links no indicator and a later getData call attaches it.
		View indicator_view = item.findViewById(indicator_id);
		if(view2!=null&&indicator_view instanceof PageIndicator)
			view2.setTag(R.id.indicator, indicator_view);
		return super.getData(item, position);
	}
	
	@Override
	protected Object updateURL(){
		return getUrl();
	}
	
	public void add(T value){
		if(timeline==null)
			timeline = new ListConnector<T>();
		// Inserting at index 0 puts the newest value first.
		timeline.add(0,value);
	}
	
	public static <T> Models<T> init(String title, int layout, T... arrays){
		return new Models<T>(title, layout, arrays);
	}
	
	public static <T> Models<T> init(T... arrays){
		return new Models<T>(arrays);
	}
	
	public String getUrl(){
		// A null url gives null, and a null or empty keyword returns the url unchanged; otherwise
		// the keyword is appended raw, e.g. keyword "tea" yields normalizeUrl(url)+"&keyword=tea".
		return url==null?null:(keyword==null||keyword.length()<=0)?url:Util.normalizeUrl(url)+"&keyword="+keyword;
	}
	
	@Override
	public void afterTextChanged(Editable arg0) {
	}
	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}
	@Override
	public void onTextChanged(CharSequence arg0, int start, int before, int end) {
		Log.v("Filter",""+arg0);
		// DEFAULT_FILTER is installed on first use, so filtering works even when no filter was
		// set.
		if(getTimeline().getFilter()==null)
			getTimeline().setFilter(DEFAULT_FILTER);
		getTimeline().filter(""+arg0);
	}
	
	@Override
	public boolean match(String keyword){
		if(getTimeline().getFilter()==null)
			getTimeline().setFilter(DEFAULT_FILTER);
		getTimeline().filter(keyword);
		return true;
	}
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		String search = v.getText().toString();
		android.util.Log.v("Search:",actionId+":"+search);
		search(search);
		return true;
	}

	@Override
	protected void search(String search) {
		match(search);
	}
	
	public void clear(){
		getTimeline().clear();
		updateView();
	}
	
	public void setTimeline(Collection<T> timeline){
		// Clears and refills the same connector object that getData handed to the views, then
		// redraws.
		getTimeline().clear();
		getTimeline().addAll(timeline);
		updateView();
	}
	
	public <U extends List<T>> Models<T> setTimeline(Context context, Request<U> request, final String id){
		// With an id, a list previously stored under that id is shown at once; a non-null
		// asynchronous result then replaces it and is stored under the same id, while a null
		// result leaves the current items.
		if(id!=null){
			List list = Util.getInstance(request.cls, id);
			if(list!=null)
				setTimeline(list);
		}
		request.requestAsync(context, new Util.ReturnInterface<U>() {
			@Override
			public void get(U value) {
				if(value!=null){
					setTimeline(value);
					if(id!=null)
						Util.setInstance(value, id);
				}
			}
		}, 1);
		return this;
	}
	
	public <U extends List<T>> Models<T> setTimeline(Request<U> request, final String id){
		// Same as the context variant, but with no cached read and with a null context.
		request.requestAsync(null, new Util.ReturnInterface<U>() {
			@Override
			public void get(U value) {
				if(value!=null){
					setTimeline(value);
					if(id!=null)
						Util.setInstance(value, id);
				}
			}
		}, 1);
		return this;
	}
	
	@Override
	public Models<T> setParent(Model parent){
		this.parent = parent;
		return this;
	}
	
	public Models<T> onSelect(Util.ReturnInterface<T> onSelect){
		this.onSelect = onSelect;
		return this;
	}
	@SuppressWarnings("unchecked")
	@Override
	protected boolean overrideChild(View item, int position, final Model object,
			int level, List<? extends Model> list) {
		// The parent adjusts the row first; the click listener then casts the row's model to T and
		// rechecks onSelect at click time in case it was cleared.
		if(parent!=null)
			parent.overrideChild(item, position, object, level, list);
		if(onSelect!=null){
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(onSelect!=null)
						onSelect.get((T)object);
				}
			});
		}
		return super.overrideChild(item, position, object, level, list);
	}
	
	/**
	 * The base version supplies no page URL.
	 */
	public Object getPageURL(int page){
		return null;
	}
}
