package com.syvovo.cbsyourday.widgets;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public abstract class SectionAdapter<T> extends BaseAdapter {
	
	
	
	private static final int SECTION = 0;
	private static final int ITEM = 1;
	/** An array of section header positions */
	private int[] mSectionPositions;
	/** An array of section keys */
    private String[] mSectionKeys;
  private SparseIntArray mSectionSizes;
	/** Indicates that the first section has an empty key : adds a +1 to each internal position */
	private boolean mTopSectionHeaderEmpty;
	/** Integer keeping total adapter count */
	private int mCount = 0;
	/** Get the layoutInflater at instantiation */
	private LayoutInflater mInflater;
	
	/** Keys and data : we use the iterables to calculate the position offset */
	private LinkedHashMap<String, ArrayList<? extends T>> sectionedHashMap;
	
	public SectionAdapter(final Context context, final LinkedHashMap<String, 
			ArrayList<? extends T>> sectionedHashMap) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.sectionedHashMap = sectionedHashMap;
		doCalculations();
	}
	
	/**
	 * Getter for the internal LayoutInflater that subclasses can utilize
	 * @return LayoutInflater within this class
	 */
	protected LayoutInflater getLayoutInflater() {
		return mInflater;
	}
	
	/** Calculates the position offsets taking into account missing sections */
	private void doCalculations() {
		int sectionCount = 0;
		int calculatedCount = 0;
    sectionCount = sectionedHashMap.keySet().size();
		// An empty key hides its header only if it is the first key.
		mTopSectionHeaderEmpty = sectionCount > 0 && "".equals(sectionedHashMap.keySet().iterator().next());
    mSectionPositions = new int[sectionCount];
    mSectionKeys = new String[sectionCount];
    mSectionSizes = new SparseIntArray();
		
		int index =0;
		
		// Positions are assigned in map insertion order, one header slot plus each item per
		// section. For example, sections of 2 and 3 items start at positions 0 and 3, and the
		// count is 7.
		for (Iterator<String> iterator = sectionedHashMap.keySet().iterator(); iterator.hasNext(); index++) {
			String key = iterator.next();
			mSectionPositions[index] = calculatedCount;
			mSectionKeys[index] = key;
			ArrayList<? extends T> sectionItems = sectionedHashMap.get(key);
      mSectionSizes.append(index, sectionItems.size());
					
			calculatedCount += 1;
			calculatedCount += sectionItems.size();
		}
				
		mCount = calculatedCount;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#isEnabled(int)
	 * @return false for section headers, true for items
	 */
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == ITEM;
	}
	
	/**
	 * Allows sub-classes access to hashmap
	 * @return LinkedHashMap<String, ArrayList<? extends T>>
	 */
	public LinkedHashMap<String, ArrayList<? extends T>> getSectionedHashMap() {
		return sectionedHashMap;
	}
	
	/**
	 * Sets the section hash map
	 * @param sectionedHashMap LinkedHashMap<String, ArrayList<? extends T>> to set
	 */
	public void setSectionedHashMap(LinkedHashMap<String, ArrayList<? extends T>> sectionedHashMap) {
		this.sectionedHashMap = sectionedHashMap;
		doCalculations();
		notifyDataSetChanged();
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 * Subtracts one with empty header
	 */
	@Override
	public int getCount() {
		return mCount - emptySectionCompensator();
	}
	
	/**
	 * Returns a valued based on the emptiness of the first section 
	 * @return int 0 or 1
	 */
	private int emptySectionCompensator() {
		return mTopSectionHeaderEmpty ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		int ret = ITEM;
		for (int i = 0 ; i < mSectionPositions.length ; i++) {
			// External positions are shifted by one when the top header is hidden, so they match
			// the internal header positions.
			if (mSectionPositions[i] == position + emptySectionCompensator()) {
				ret = SECTION;
				break;
			}
		}
		
		return ret;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)  Returns object within section by key AND index
	 */
	@Override
	public Object getItem(int position) {
		Object ret = null;
		// The key is looked up first because headers and items both need it; a header returns the
		// key itself.
		String key = mSectionKeys[getSectionAtPosition(position)];
		
		if (getItemViewType(position) == SECTION) {
			ret = key;
		} else {			
			ArrayList<? extends T> entries = sectionedHashMap.get(key);
			ret = entries.get(getPositionInSection(position));
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int) Always returns input param
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 * If section header then call subclass implementaion fo getSectionView else getItemView
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = convertView;
		
		if (getItemViewType(position) == SECTION) {
			ret = getSectionView(position, convertView, parent, (String)getItem(position));
		} else {
			@SuppressWarnings("unchecked")
			T object = (T)getItem(position);
			ret = getItemView(position, convertView, parent, object);
		}
		return ret;
	}
	
	/**
	 * Get section header view at position
	 * @param position int
	 * @param convertView View to displace
	 * @param parent ViewGroup for recycled view
	 * @param sectionHeader String holding section title
	 * @return modified View including section header per implementation 
	 */
	public abstract View getSectionView(int position, View convertView, ViewGroup parent, String sectionHeader);
	
	/**
	 * Get item view at position
	 * @param position int
	 * @param convertView View to displace
	 * @param parent ViewGroup for recycled view
	 * @param object T to display
	 * @return modified View including section header per implementation 
	 */
	public abstract View getItemView(int position, View convertView, ViewGroup parent, T object);
	
	/**
	 * Returns the index of the nearest section header at or before the position
	 * @param position int
	 * @return index for section of mSectionPositions or -1 if none found
	 */
	public int getSectionAtPosition(int position) {
		position += emptySectionCompensator();
		int tempDiff = Integer.MAX_VALUE;
		// Stays -1 when there are no sections or the position precedes every header.
		int tempIndex = -1;
		for (int i = 0; i < mSectionPositions.length; i++) {
			int diff = position - mSectionPositions[i];
			
			// Picks the closest header at or before the position. It returns -1 before any header,
			// which callers then use as an array index.
			if (diff < tempDiff && diff > -1) {
				tempDiff = diff;
				tempIndex = i;
			}
		}
		return tempIndex;
	}
	
	/**
	 * Retrieve position within section
	 * @param position int
	 * @return int item position within section
	 */
	public int getPositionInSection(int position) {
		int sectionIndex = getSectionAtPosition(position);
		// The extra 1 skips the header slot. For example, internal section start 3 and position 5
		// give item index 1.
		return position - mSectionPositions[sectionIndex] - 1 + emptySectionCompensator();
	}
	
	/**
	 * Return section header for position
	 * @param position int
	 * @return String section header
	 */
	public String getSectionHeaderAtPosition(int position) {
    String retVal = "";
		int sectionIndex = getSectionAtPosition(position);
		retVal = mSectionKeys[sectionIndex];
		return retVal;
	}
	
	/**
	 * Returns the section positions for outside configuration
	 * @return array of section positions as ints
	 */
	public int[] getSectionPositions()
	{
		return mSectionPositions;
	}
	
	public SparseIntArray getSectionSizes()
  {
    return mSectionSizes;
  }

	/**
	 * Is the position the last in a section?
	 * @param position int
	 * @return true if last position overall or in section, false otherwise
	 */
	public boolean isLastInSection(int position)
	{
		int sectionIndex = getSectionAtPosition(position);
		
		// The last overall row counts as last in its section, which avoids probing one row past
		// the end.
		if (position == getCount()-1) return true;
		
		if (sectionIndex == getSectionAtPosition(position + 1)) {
			return false;
		}
		
		return true;
	}
}
