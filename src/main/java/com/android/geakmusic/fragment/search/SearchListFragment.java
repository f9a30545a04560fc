/*
 * Shows the saved search history, filters it as the user types, and hands the chosen or typed
 * query to the service before popping back to the previous screen. The history is stored in
 * SharedPreferences as one comma-joined string under SEARCH_HISTORY. initSearchHistory splits that
 * string into SearchAutoData entries, and saveSearchHistory and deleteSearchHistory rewrite it.
 * mAllList holds every stored entry, and mShowList holds the subset that matches the current text,
 * which the adapter displays.
 */
package com.android.geakmusic.fragment.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.geakmusic.R;
import com.android.geakmusic.adapter.SearchHistoryAdapter;
import com.android.geakmusic.custom.SearchAutoData;
import com.android.geakmusic.ui.GeakMusicService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchListFragment extends Fragment implements View.OnClickListener{
	 private EditText mAutoEdit;
	 private ListView mAutoListView;
	 private String editText = "";
	 /**
	  * Full history as last loaded; performFiltering filters from this list, not from the one on
	  * screen.
	  */
	 private List<SearchAutoData> mAllList = new ArrayList<SearchAutoData>();
	 private List<SearchAutoData> mShowList = new ArrayList<SearchAutoData>();
	 private SearchHistoryAdapter mSearchAutoAdapter;
	 private ImageView mClearButton;
	 private ImageView mSearchButton;
	 private final Object mLock = new Object();
	 private LinearLayout mClearAll;
	 public static final String SEARCH_HISTORY = "search_history";
	 
	 @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.search_list_fragment, container,false);
	}
	 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(getActivity()!=null){
			if(GeakMusicService.mMusicService!=null) {
				GeakMusicService.mMusicService.setCurrentFragment(SearchListFragment.this);
				// editText stays empty when the service is absent, so the box then starts blank.
				editText = GeakMusicService.mMusicService.getSearchText();
			}
			mAutoEdit = (EditText) getActivity().findViewById(R.id.search_edittext);
			mAutoEdit.setText(editText);
			mAutoEdit.setSelection(mAutoEdit.getText().length());//设置光标在最后
			mAutoEdit.requestFocus();
			mClearButton = (ImageView) getActivity().findViewById(R.id.clear_btn);
			mClearButton.setOnClickListener(this);
			mSearchButton = (ImageView) getActivity().findViewById(R.id.search_btn);
			mSearchButton.setOnClickListener(this);
			mAutoListView = (ListView) getActivity().findViewById(R.id.auto_listview);
			init();
		}
	}
	
	/**
	 * The adapter, the clear-all footer, the row click handler and the text watcher are set up
	 * only when the stored history is non-empty. Later code that uses mSearchAutoAdapter or
	 * mClearAll depends on this branch having run. The footer is added before setAdapter and is
	 * not selectable.
	 */
	private void init(){
		List<SearchAutoData> tempList = initSearchHistory();
		if(tempList != null && tempList.size() != 0){
			mAllList.clear();
			mAllList.addAll(tempList);
			mShowList.clear();
			mShowList.addAll(mAllList);
			mAutoListView.addFooterView(getActivity().getLayoutInflater().inflate(R.layout.search_clear_all_history, null), null, false);
			mClearAll = (LinearLayout) getActivity().findViewById(R.id.clear_all_history);
			mClearAll.setOnClickListener(this);
			mSearchAutoAdapter = new SearchHistoryAdapter(getActivity(), mShowList,this);
			mAutoListView.setAdapter(mSearchAutoAdapter);
			mAutoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// Picking an entry sets it as the service's query without moving it to the
					// front of the stored history.
					SearchAutoData data = (SearchAutoData) mSearchAutoAdapter.getItem(position);
					String text = data.getContent();							
					if(GeakMusicService.mMusicService!=null){
						GeakMusicService.mMusicService.setSearchText(text);
						getActivity().getSupportFragmentManager().popBackStack();
					}
				}
			});
			
			mAutoEdit.addTextChangedListener(new TextWatcher() {			
				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count) {
					performFiltering(s);
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {}			
				@Override
				public void afterTextChanged(Editable s) {}
			});
		}
	}

   /**
    * Dispatches on view id; any id other than the three known buttons is treated as a per-entry
    * delete control whose tag holds its SearchAutoData.
    */
   @Override
   public void onClick(View v) {
	   int id = v.getId();
	   if(id == R.id.search_btn){
		   // An empty trimmed query saves nothing in saveSearchHistory but still replaces the
		   // service's query and closes the screen.
		   String text = mAutoEdit.getText().toString().trim();
		   saveSearchHistory(text);
		   if(GeakMusicService.mMusicService!=null){
			   GeakMusicService.mMusicService.setSearchText(text);
			   getActivity().getSupportFragmentManager().popBackStack();
		   }
	   }else if(id == R.id.clear_btn){
		   editText = "";
		   mAutoEdit.setText(editText);
		   if(GeakMusicService.mMusicService!=null){
			   GeakMusicService.mMusicService.setSearchText(editText);
		   }
	   }else if(id == R.id.clear_all_history){
		   // Hides the list instead of refreshing the adapter, because the whole stored history is
		   // gone.
		   clearSearchHistory();
		   mAutoListView.setVisibility(View.GONE);
		   mClearAll.setVisibility(View.GONE);
	   }else{
		   SearchAutoData data = (SearchAutoData) v.getTag();
		   String text = data.getContent();
		   deleteSearchHistory(text);
	   }	   
   }
   
   /**
	 * 保存搜索记录
	 * 
	 */
	private void saveSearchHistory(String text) {
		if (text.length() >= 1) {
			//text：搜索框里文本内容，见布局
			SharedPreferences sp = getActivity()
					.getSharedPreferences(SEARCH_HISTORY, Context.MODE_PRIVATE);
			String[] tmpHistory = sp.getString(SEARCH_HISTORY, "").split(",");
			ArrayList<String> history = new ArrayList<String>(
					Arrays.asList(tmpHistory));
			if (history.size() > 0) {
				int count = history.size();
				for (int i = 0; i < count; i++) {
					if (text.equals(history.get(i))) {
						history.remove(i);
						break;
					}
				}
				history.add(0, text);
			}
			if (history.size() > 20) {
				history.remove(history.size() - 1);
			}
			if (history.size() > 0) {
				StringBuilder sb = new StringBuilder();
				int count = history.size();
				for (int i = 0; i < count; i++) {
					sb.append(history.get(i) + ",");
				}
				sp.edit().putString(SEARCH_HISTORY, sb.toString()).commit();
			} else {
				// 没有历史记录时，新建一个只保存本次提交内容的记录
				sp.edit().putString(SEARCH_HISTORY, text + ",").commit();
			}
		}
	}
	/**
	 * 删除历史搜索记录
	 * 
	 */
	private void deleteSearchHistory(String text) {
		if (text.length() >= 1) {
			//text：搜索框里文本内容，见布局
			SharedPreferences sp = getActivity()
					.getSharedPreferences(SEARCH_HISTORY, Context.MODE_PRIVATE);
			String[] tmpHistory = sp.getString(SEARCH_HISTORY, "").split(",");
			List<String> history = new ArrayList<String>(
					Arrays.asList(tmpHistory));
			if (history.size() > 0) {
				int count = history.size();
				for (int i = 0; i < count; i++) {
					if (text.equals(history.get(i))) {
						history.remove(i);
						break;
					}
				}
			}
			if (history.size() >= 0) {
				StringBuilder sb = new StringBuilder();
				int count = history.size();
				for (int i = 0; i < count; i++) {
					sb.append(history.get(i) + ",");
				}
				sp.edit().putString(SEARCH_HISTORY, sb.toString()).commit();
			}
			List<SearchAutoData> tempList = initSearchHistory();
			if(tempList == null){
				tempList = new ArrayList<SearchAutoData>();
			}
			mAllList.clear();
			mAllList.addAll(tempList);
			mShowList.clear();
			mShowList.addAll(tempList);
			mSearchAutoAdapter.setListItem(tempList);
   		    mSearchAutoAdapter.notifyDataSetChanged();
   		    if(mShowList.size() <= 0){
   		    	mClearAll.setVisibility(View.GONE);
   		    }
		}
	}
	
	private void clearSearchHistory(){
		SharedPreferences sp = getActivity().getSharedPreferences(SEARCH_HISTORY, Context.MODE_PRIVATE);
		// Clears every key in the search_history preferences file, not only SEARCH_HISTORY.
		sp.edit().clear().commit();
	}
	/**
	 * 从SharedPreference中获取搜索记录
	 */
	private List<SearchAutoData> initSearchHistory(){
		SharedPreferences sp = getActivity().getSharedPreferences(SEARCH_HISTORY, Context.MODE_PRIVATE);
		String hisArrays = sp.getString(SEARCH_HISTORY, "");
		//以","作为分隔符,拆分字符串
		String[] hisArr = hisArrays.split(",");
		//将非空的搜索记录加入列表
		List<SearchAutoData> tempValues = null;
		if (hisArr.length <= 0) {
			//字符数组为空,表示不存在搜索记录
			 return tempValues;
		}else{
			tempValues = new ArrayList<SearchAutoData>();
			int length = hisArr.length;
			for (int i = 0; i < length; i++) {
            	if(hisArr[i].length()>0){
            		tempValues.add(new SearchAutoData().setContent(hisArr[i]));
            	}
            }
			return tempValues;
		}
	}
	
	/**
	 * Rebuilds mShowList from mAllList without regard to case: an entry matches when the whole
	 * entry, or any space-separated word in it, starts with the typed text, and empty text shows
	 * every entry. For example, ja matches Jazz Piano on the whole entry and smooth jazz on its
	 * second word, but not Ninja. Matches are copied as new SearchAutoData objects in history
	 * order.
	 */
	public void performFiltering(CharSequence prefix) {	        
	        if (prefix == null || prefix.length() == 0) {
	            synchronized (mLock) {
	            	mShowList.clear();
	            	mShowList.addAll(mAllList);
	            }
	        } else {
	            String prefixString = prefix.toString().toLowerCase();
	            int count = mAllList.size();
	            ArrayList<SearchAutoData> newValues = new ArrayList<SearchAutoData>(count); 
	            for (int i = 0; i < count; i++) {
	                final String value = mAllList.get(i).getContent();
	                final String valueText = value.toLowerCase();
	                // First match against the whole, non-splitted value
	                if (valueText.startsWith(prefixString)) {
	                    newValues.add(new SearchAutoData().setContent(value));
	                } else {
	                    final String[] words = valueText.split(" ");
	                    final int wordCount = words.length;
	                    // Start at index 0, in case valueText starts with space(s)
	                    for (int k = 0; k < wordCount; k++) {
	                        if (words[k].startsWith(prefixString)) {
	                            newValues.add(new SearchAutoData().setContent(value));
	                            break;
	                        }
	                    }
	                }
	            }
	           mShowList.clear();
	           mShowList.addAll(newValues);
	        }
		 mSearchAutoAdapter.setListItem(mShowList);
		 mSearchAutoAdapter.notifyDataSetChanged();
	}
}
