/*
 * Shows a list of key-value rows in an Android list, inserting header rows so that items are
 * grouped by the value of one section column. Callers first set up the field-to-view mappings
 * (text, images, colours, hide-on-null), an optional section column, comparators and listeners,
 * and then add items. Insert and remove keep exactly one header per distinct section value and
 * re-sort with the combined comparator. getView reuses a recycled row only when its holder kind
 * and layout fit the item, then binds the fields and attaches listeners. Automatic change
 * notification is always off, so callers must call notifyDataSetChanged after changing the data.
 */
package com.pelsavik.android.listview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelsavik.android.TagHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

public class SectionedListAdapter<T> extends ArrayAdapter<TagHashMap<T>>
{
	public static String YES_VALUE = "yes";
	public static String NO_VALUE = "no";
	/**
	 * Receives the clicked child view, the whole row view and the item bound to that row.
	 */
	public interface OnInnerViewClickListener<T>
	{
		public void onClick(View v, View parentView, TagHashMap<T> item);
	}
	/**
	 * The position is looked up when the click happens and counts header rows as well.
	 */
	public interface OnItemClickListener<T>
	{
		public void onClick(ViewGroup parent, View v, TagHashMap<T> item, int position);
	}
	public interface OnItemLongClickListener<T>
	{
		public void onLongClick(ViewGroup parent, View v, TagHashMap<T> item, int position);
	}
	/**
	 * Called at the end of every non-header bind, after all fields are set, so it can override any
	 * binding.
	 */
	public interface OnRowViewBuiltListener<T>
	{
		public void call(View view, TagHashMap<T> item);
	}

	/**
	 * fromImageView and toImageView are parallel lists. sectionHeaderValues gets one entry per
	 * inserted item, duplicates included, so it works as a per-section reference count.
	 */
	private ArrayList<String> fromImageView, sectionHeaderValues;
	private ArrayList<Integer> toImageView;
	private OnInnerViewClickListener innerViewClickListener;
	private OnRowViewBuiltListener rowViewBuiltListener;
	/**
	 * Maps each section value to its single header row.
	 */
	private HashMap<String, SectionHeaderObject> sectionHeaderObjects;
	private int sectionHeaderResource, sectionHeaderTextViewId, rowResource;
	/**
	 * fromTextView[i] is bound to the view with id toTextView[i]. getView indexes the holder's
	 * views by i, so the two arrays must have matching lengths.
	 */
	private String[] fromTextView;
	private String[] fromColorable;
	private int[] toTextView, toColorable;
	private int[] innerViewClickListenerIds;
	private String sectionHeaderColName, layoutMapField;
	private OnItemClickListener onItemClickListener;
	private OnItemLongClickListener onItemLongClickListener;
	private boolean hideViewOnNull;
	private boolean useImagesWithResourceId = false;
	private String[] fromHideOnNullValues;
	private int[] toHideOnNullValues;
	private HashMap<String, ColorStateList> imageTints = new HashMap<>();
	private ImageLoader volleyImageLoader;

	/**
	 * Returned by isEnabled for every position, header rows included.
	 */
	private boolean _hasSelectableItems = false;
	private int itemBackgroundDrawable = 0;

	/**
	 * objectSectionComparator groups rows by section, objectComparator orders rows within a
	 * section, and lastComparator combines them and is what sort() uses.
	 */
	private Comparator<TagHashMap<T>> objectSectionComparator;
	private Comparator<? super TagHashMap<T>> objectComparator;
	private Comparator<? super TagHashMap<T>> lastComparator;
	private Comparator<String> sectionHeaderComparator;

	private static class SectionHeaderViewHolder
	{
		public ArrayList<TextView> views = new ArrayList<>();
	};

	/**
	 * layout records which layout was inflated, so getView can detect a recycled row built for a
	 * different layout.
	 */
	private static class ObjectViewHolder
	{
		public int layout;
		public ArrayList<TextView> views = new ArrayList<>();
		public ArrayList<ImageView> images = new ArrayList<>();
		public ArrayList<View> clickableViews = new ArrayList<>();
		public ArrayList<View> colorables = new ArrayList<>();
		public ArrayList<View> hideOnNullValues = new ArrayList<>();
	}

	/**
	 * Marker type for header rows. Instance checks against it separate headers from data items,
	 * and each header holds only the section column value.
	 */
	private class SectionHeaderObject extends TagHashMap<T>
	{
	}

	/**
	 * The resource id is the default row layout. Every other mapping starts empty, so its binding
	 * loops do nothing until it is configured.
	 */
	public SectionedListAdapter(Context context, int textViewResourceId, String[] from, int[] to)
	{
		super(context, textViewResourceId);
		this.setNotifyOnChange(false);
		rowResource = textViewResourceId;
		fromTextView = from;
		toTextView = to;

		fromImageView = new ArrayList<>();
		toImageView = new ArrayList<>();
		fromColorable = new String[] {};
		toColorable = new int[] {};
		sectionHeaderValues = new ArrayList<>();
		sectionHeaderObjects = new HashMap<>();
		innerViewClickListenerIds = new int[] {};
		fromHideOnNullValues = new String[] {};
		toHideOnNullValues = new int[] {};
	}

	/**
	 * The default header order puts null sections first: comparing null with "A" gives -1, and two
	 * nulls compare equal.
	 */
	public void useSectionHeaders(int layoutResource, String sectionColumnName, int textViewId)
	{
		useSectionHeaders(layoutResource, sectionColumnName, textViewId, new Comparator<String>()
		{
			@Override
			public int compare(String lhs, String rhs)
			{
				if (lhs == null || rhs == null) return lhs == null ? (rhs == null ? 0 : -1) : 1;
				return lhs.compareTo(rhs);
			}
		});
	}

	/**
	 * Setting the section column makes every later insert create header rows. The comparator is
	 * built only when the layout resource is greater than zero.
	 */
	public void useSectionHeaders(int layoutResource, String sectionColumnName, int textViewId, Comparator<String> headerComparison)
	{
		sectionHeaderResource = layoutResource;
		sectionHeaderColName = sectionColumnName;
		sectionHeaderTextViewId = textViewId;
		setSectionHeaderComparator(headerComparison);
	}

	public void useImages(String[] from, int[] to)
	{
		useImages(from, to, false);
	}

	/**
	 * Appends to any earlier mappings instead of replacing them. With isResourceId set, a
	 * digit-only value such as "42" is shown as drawable resource 42.
	 */
	public void useImages(String[] from, int[] to, boolean isResourceId)
	{
		int i;
		for (i=0; i<from.length; i++)
		{
			fromImageView.add(from[i]);
		}
		for (i=0; i<to.length; i++)
		{
			toImageView.add(to[i]);
		}
		useImagesWithResourceId = isResourceId;
	}

	/**
	 * Images go through Volley only for target views that are NetworkImageView instances. Other
	 * values are still loaded as file paths.
	 */
	public void useImages(String[] from, int[] to, ImageLoader volleyImageLoader)
	{
		int i;
		for (i=0; i<from.length; i++)
		{
			fromImageView.add(from[i]);
		}
		for (i=0; i<to.length; i++)
		{
			toImageView.add(to[i]);
		}
		this.volleyImageLoader = volleyImageLoader;
	}

	public void hasSelectableItems(boolean selectable)
	{
		_hasSelectableItems = selectable;
	}

	public void setItemBackgroundDrawable(int drawableId)
	{
		itemBackgroundDrawable = drawableId;
	}

	public void setHideViewOnNull(boolean hideView)
	{
		hideViewOnNull = hideView;
	}

	/**
	 * These views are hidden whenever their field is null, whatever the value of hideViewOnNull.
	 */
	public void hideOnNullValues(String[] fromFields, int[] toFields)
	{
		fromHideOnNullValues = fromFields;
		toHideOnNullValues = toFields;
	}

	/**
	 * Ignores the argument, so ArrayAdapter's insert, remove and sort never notify the list by
	 * themselves.
	 */
	@Override
	public void setNotifyOnChange(boolean notify)
	{
		super.setNotifyOnChange(false);
	}

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
		// ArrayAdapter.notifyDataSetChanged turns notify-on-change back on, so it is switched off
		// again here.
		setNotifyOnChange(false);
	}

	/**
	 * Picks the layout mapped to the item's value in layoutMapField and otherwise falls back to
	 * rowResource. For example, with field "type" and map {"big": L}, an item with type "big" gets
	 * L, while "small" or a missing field gets the default.
	 */
	private int getListItemLayout(TagHashMap<T> hashMap)
	{
		int layout = rowResource;

		if (layoutMapField != null && !layoutMap.equals(""))
		{
			if (hashMap.containsKey(layoutMapField))
			{
				String mapVal = hashMap.get(layoutMapField);
				if (layoutMap.containsKey(mapVal))
				{
					layout = layoutMap.get(mapVal);
				}
			}
		}

		return layout;
	}

	/**
	 * The holder caches children in the same order as the id arrays, so getView can reach them by
	 * index. The background is applied only here, when the row is built.
	 */
	private View buildRowView(final TagHashMap<T> item, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		View rowView;

		if (SectionedListAdapter.SectionHeaderObject.class.isInstance(item)) {
			rowView = inflater.inflate(sectionHeaderResource, parent, false);
			SectionHeaderViewHolder viewHolder = new SectionHeaderViewHolder();

			TextView textView = (TextView) rowView.findViewById(sectionHeaderTextViewId);
			viewHolder.views.add(textView);
			rowView.setTag(viewHolder);
		} else {
			int listItemLayout = getListItemLayout(item);
			rowView = inflater.inflate(listItemLayout, parent, false);
			final ObjectViewHolder viewHolder = new ObjectViewHolder();
			viewHolder.layout = listItemLayout;

			// Cache references to children so they are only looked up once.
			for (int i = 0; i < toTextView.length; i++) {
				TextView textView = (TextView) rowView.findViewById(toTextView[i]);
				viewHolder.views.add(textView);
			}
			for (int i = 0; i < toImageView.size(); i++) {
				ImageView imageView = (ImageView) rowView.findViewById(toImageView.get(i));

				viewHolder.images.add(imageView);
			}
			for (int i = 0; i < innerViewClickListenerIds.length; i++) {
				View clickableView = rowView.findViewById(innerViewClickListenerIds[i]);
				viewHolder.clickableViews.add(clickableView);
			}
			for (int i = 0; i < toColorable.length; i++) {
				View colorableView = rowView.findViewById(toColorable[i]);
				viewHolder.colorables.add(colorableView);
			}
			for (int i = 0; i < toHideOnNullValues.length; i++) {
				View view = rowView.findViewById(toHideOnNullValues[i]);
				viewHolder.hideOnNullValues.add(view);
			}
			if (itemBackgroundDrawable != 0) {
				rowView.setBackgroundResource(itemBackgroundDrawable);
			}

			// Associate the holder with the view for later lookup.
			rowView.setTag(viewHolder);
		}

		return rowView;
	}

	/**
	 * The inherited getItemViewType gives every row the same type, so a recycled view may be a
	 * header or another layout. The holder checks below rebuild the row in those cases.
	 */
	@Override
	public
	@Nullable
	View getView(int position, View convertView, ViewGroup parent)
	{

		// Find the object to work with
		final TagHashMap<T> item = getItem(position);
		View rowView = convertView;

		// Build the row if there is no view to reuse
		if (rowView == null) {
			rowView = buildRowView(item, parent);
		}

		Object holder = rowView.getTag();

		if (SectionedListAdapter.SectionHeaderObject.class.isInstance(item)) {
			if (!(holder instanceof SectionHeaderViewHolder)) {
				// The reused view holds a different kind of row, rebuild it
				rowView = buildRowView(item, parent);
				holder = rowView.getTag();
			}

			TextView textView = ((SectionHeaderViewHolder) holder).views.get(0);
			// A header shows its own section value.
			textView.setText(item.get(sectionHeaderColName));

		} else {

			int listItemLayout = getListItemLayout(item);

			// A row is rebuilt when the recycled view is a header or was inflated from a different
			// layout than this item needs.
			if (!(holder instanceof ObjectViewHolder) || listItemLayout != ((ObjectViewHolder) holder).layout) {
				rowView = buildRowView(item, parent);
				holder = rowView.getTag();
			}

			int i;
			// Visibility is set on every bind because recycled views keep the state of their
			// previous item.
			for (i = 0; i < fromTextView.length; i++) {

				TextView textView = ((ObjectViewHolder) holder).views.get(i);
				String textValue = item.get(fromTextView[i]);
				textView.setText(textValue);
				if (hideViewOnNull && textValue == null) {
					textView.setVisibility(View.GONE);
				} else {
					textView.setVisibility(View.VISIBLE);
				}
			}
			// Display image
			for (i = 0; i < fromImageView.size(); i++) {
				String imageFieldName = fromImageView.get(i);
				String imagePath = item.get(imageFieldName);
				final ImageView imageView = ((ObjectViewHolder) holder).images.get(i);
				if (imagePath != null) {
					if (useImagesWithResourceId && TextUtils.isDigitsOnly(imagePath)) {
						Integer imageResId = Integer.valueOf(imagePath);
						imageView.setImageResource(imageResId);
					} else if (volleyImageLoader != null && imageView instanceof NetworkImageView) {
						((NetworkImageView) imageView).setImageUrl(imagePath, volleyImageLoader);
					} else {
						imageView.setImageDrawable(Drawable.createFromPath(imagePath));
					}
				}
				if (hideViewOnNull && imagePath == null) {
					imageView.setVisibility(View.GONE);
				} else {
					imageView.setVisibility(View.VISIBLE);
				}
				// The tint colour is resolved against the view's drawable state at bind time,
				// falls back to 0, and is drawn SRC_ATOP over the image.
				if (imageTints.containsKey(imageFieldName)) {
					ColorStateList colorStateList = imageTints.get(imageFieldName);
					int color = colorStateList.getColorForState(imageView.getDrawableState(), 0);
					imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
				}
			}
			// Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws on text
			// it cannot parse.
			for (i = 0; i < fromColorable.length; i++) {
				View colorableView = ((ObjectViewHolder) holder).colorables.get(i);
				String color = item.get(fromColorable[i]);
				if (color != null) {
					colorableView.setBackgroundColor(Color.parseColor(color));
				}
				if (hideViewOnNull && color == null) {
					colorableView.setVisibility(View.GONE);
				} else {
					colorableView.setVisibility(View.VISIBLE);
				}
			}
			// Applies the per-field hide list from hideOnNullValues.
			for (i = 0; i < fromHideOnNullValues.length; i++) {
				View view = ((ObjectViewHolder) holder).hideOnNullValues.get(i);
				String value = item.get(fromHideOnNullValues[i]);
				if (value == null) {
					view.setVisibility(View.GONE);
				} else {
					view.setVisibility(View.VISIBLE);
				}
			}

			// Listeners are set again on every bind so they capture this item rather than the
			// row's previous one.
			final View fRowView = rowView;
			for (View clickableView : ((ObjectViewHolder) holder).clickableViews) {
				clickableView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (innerViewClickListener != null) {
							innerViewClickListener.onClick(v, fRowView, item);
						}
					}
				});
			}

			// Exceptions thrown by the callback are logged, not passed on.
			if (onItemClickListener != null) {
				final ViewGroup fParent = parent;
				rowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							onItemClickListener.onClick(fParent, view, item, getPosition(item));
						} catch (Exception e) {
							Log.e(SectionedListAdapter.this.getClass().getName(), Log.getStackTraceString(e));
						}
					}
				});

			}

			// Returns true to consume the long click, or false if the callback threw.
			if (onItemLongClickListener != null) {
				final ViewGroup fParent = parent;
				rowView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						try {
							onItemLongClickListener.onLongClick(fParent, view, item, getPosition(item));
						} catch (Exception e) {
							Log.e(SectionedListAdapter.this.getClass().getName(), Log.getStackTraceString(e));
							return false;
						}
						return true;
					}
				});
			}

			if (rowViewBuiltListener != null) {
				rowViewBuiltListener.call(rowView, item);
			}
		}

		return rowView;
	}

	/**
	 * When sections are on, a new header goes in at currIdx and the item is placed just after it.
	 * For example, inserting the first item of section "A" at 0 puts the header at 0 and the item
	 * at 1. Sorting afterwards moves both to their correct group, since the index given may fall
	 * inside another section.
	 */
	private void insert(TagHashMap<T> object, int currIdx, boolean sort)
	{
		if (this.sectionHeaderColName != null)
		{
			String sectionHeaderValue = object.get(this.sectionHeaderColName);
			if (addSectionHeader(sectionHeaderValue, currIdx))
			{
				++currIdx;
			}
		}

		super.insert(object, currIdx);
		if (sort)
		{
			sort();
		}
	}

	/**
	 * Records the value on every call to keep the count. Returns true only when a new header row
	 * was actually inserted.
	 */
	private boolean addSectionHeader(String sectionHeaderValue, int index)
	{
		boolean headerAdded = false;
		if (!this.sectionHeaderObjects.containsKey(sectionHeaderValue))
		{
			SectionedListAdapter.SectionHeaderObject sectionObj = new SectionedListAdapter.SectionHeaderObject();
			sectionObj.put(this.sectionHeaderColName, sectionHeaderValue);
			this.sectionHeaderObjects.put(sectionHeaderValue, sectionObj);
			super.insert(sectionObj, index);
			headerAdded = true;
		}

		sectionHeaderValues.add(sectionHeaderValue);
		return headerAdded;
	}

	/**
	 * Removes one occurrence of the value. With items ["A","A"], removing one keeps the header,
	 * and removing the second also removes header "A".
	 */
	private void removeSectionHeader(String sectionHeaderValue)
	{
		sectionHeaderValues.remove(sectionHeaderValue);
		if (!sectionHeaderValues.contains(sectionHeaderValue))
		{
			SectionedListAdapter.SectionHeaderObject sectionObj = sectionHeaderObjects.get(sectionHeaderValue);
			sectionHeaderObjects.remove(sectionHeaderValue);
			super.remove(sectionObj);
		}
	}

	@Override
	public int getPosition(TagHashMap<T> object) {
		return super.getPosition(object);
	}

	/**
	 * Public inserts always re-sort, so the index given only matters until that sort.
	 */
	@Override
	public void insert(TagHashMap<T> object, int currIdx)
	{
		insert(object, currIdx, true);
	}

	@Override
	public void add(TagHashMap<T> object)
	{
		insert(object, getCount());
	}

	@Override
	public void addAll(Collection<? extends TagHashMap<T>> collection)
	{
		for (TagHashMap<T> object : collection)
		{
			insert(object, getCount(), false);
		}
		sort();
	}

	@Override
	public void addAll(TagHashMap<T>... objects)
	{
		for (TagHashMap<T> object : objects)
		{
			insert(object, getCount(), false);
		}
		sort();
	}

	/**
	 * The section count is decremented before the item itself is removed.
	 */
	private void remove(TagHashMap<T> object, boolean resort)
	{
		if (this.sectionHeaderColName != null)
		{
			String sectionHeaderValue = object.get(this.sectionHeaderColName);
			removeSectionHeader(sectionHeaderValue);
		}

		super.remove(object);
		if (resort)
		{
			sort();
		}
	}

	@Override
	public void remove(TagHashMap<T> object)
	{
		remove(object, true);
	}

	/**
	 * Replaces the first non-header item whose value for key equals that of modifiedObject,
	 * appends the new object and sorts once. If no match exists, the object is simply added. If
	 * modifiedObject lacks the key, nothing changes.
	 */
	public void update(String key, TagHashMap<T> modifiedObject)
	{
		if (modifiedObject.containsKey(key))
		{
			String findingVal = modifiedObject.get(key);
			TagHashMap<T> removingObject = null;
			for (int i = 0; i < this.getCount(); i++)
			{
				Class<SectionedListAdapter.SectionHeaderObject> _class = SectionedListAdapter.SectionHeaderObject.class;
				TagHashMap<T> obj = this.getItem(i);
				if (!_class.isInstance(obj) && obj.containsKey(key) && obj.get(key).equals(findingVal))
				{
					removingObject = obj;
					break;
				}
			}

			if (removingObject != null)
			{
				remove(removingObject, false);
			}

			// Add the modified object in place of the removed one
			insert(modifiedObject, this.getCount(), false);
			sort();
		}
	}

	/**
	 * The section bookkeeping is cleared too, so headers are recreated on the next inserts.
	 */
	@Override
	public void clear()
	{
		super.clear();
		this.sectionHeaderValues.clear();
		this.sectionHeaderObjects.clear();
	}

	/**
	 * The header column and comparator are captured when this runs. Within one section a header
	 * sorts before the items: header "A" against item "A" gives -1.
	 */
	public void setSectionHeaderComparator(final Comparator<String> sectionHeaderComparator)
	{
		this.sectionHeaderComparator = sectionHeaderComparator;
		if (this.sectionHeaderResource > 0 && this.sectionHeaderColName != null)
		{
			final String headerColumn = this.sectionHeaderColName;
			final Comparator<String> headerComparator = this.sectionHeaderComparator;
			this.objectSectionComparator = new Comparator<TagHashMap<T>>()
			{
				@Override
				public int compare(TagHashMap<T> lhs, TagHashMap<T> rhs)
				{
					String lSection = lhs.get(headerColumn);
					String rSection = rhs.get(headerColumn);
					int retVal = headerComparator.compare(lSection, rSection);

					if (retVal == 0)
					{
						if (SectionedListAdapter.SectionHeaderObject.class.isInstance(lhs))
						{
							retVal = -1;
						}
						else if (SectionedListAdapter.SectionHeaderObject.class.isInstance(rhs))
						{
							retVal = 1;
						}
					}

					return retVal;
				}
			};
		}
		else
		{
			objectSectionComparator = null;
		}

		applyLastComparator();
	}

	/**
	 * Sections are compared first and the row comparator breaks ties. A header and an item always
	 * differ in the section step, so the row comparator only ever compares two non-header rows.
	 */
	public void applyLastComparator()
	{
		if (this.objectSectionComparator != null && this.objectComparator != null)
		{
			final Comparator<TagHashMap<T>> sectionComparator = objectSectionComparator;
			final Comparator<? super TagHashMap<T>> rowComparator = objectComparator;
			lastComparator = new Comparator<TagHashMap<T>>()
			{
				@Override
				public int compare(TagHashMap<T> lhs, TagHashMap<T> rhs)
				{
					int retVal = sectionComparator.compare(lhs, rhs);
					if (retVal == 0)
					{
						retVal = rowComparator.compare(lhs, rhs);
					}

					return retVal;
				}
			};
		}
		else if (this.objectSectionComparator != null)
		{
			lastComparator = objectSectionComparator;
		}
		else if (objectComparator != null)
		{
			lastComparator = objectComparator;
		}
		else
		{
			lastComparator = null;
		}
	}

	/**
	 * Only stores the comparator. Rows are reordered on the next insert, remove or sort call.
	 */
	public void setObjectComparator(Comparator<? super TagHashMap<T>> comparator)
	{
		this.objectComparator = comparator;
		applyLastComparator();
	}

	/**
	 * Stores the argument as the row comparator, so later inserts keep this order, then sorts with
	 * the combined comparator.
	 */
	@Override
	public void sort(Comparator<? super TagHashMap<T>> comparator)
	{
		setObjectComparator(comparator);
		super.sort(lastComparator);
	}

	/**
	 * Does nothing when neither a section nor a row comparator is set.
	 */
	public void sort()
	{
		if (lastComparator != null)
		{
			super.sort(lastComparator);
		}
	}

	/**
	 * Rows that are already built keep the clickable views cached in their holders when they were
	 * built.
	 */
	public void setOnInnerViewClickListener(int[] viewIds, OnInnerViewClickListener listener)
	{
		innerViewClickListenerIds = viewIds;
		innerViewClickListener = listener;
	}

	public void setOnItemClickListener(OnItemClickListener<T> onClickListener)
	{
		this.onItemClickListener = onClickListener;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener<T> onClickListener)
	{
		this.onItemLongClickListener = onClickListener;
	}

	/**
	 * from[i] names a colour field, and that colour becomes the background of the view with id
	 * to[i].
	 */
	public void useColorable(String[] from, int[] to)
	{
		fromColorable = from;
		toColorable = to;
	}

	@Override
	public TagHashMap<T> getItem(int position)
	{
		return super.getItem(position);
	}

	@Override
	public boolean isEnabled(int position)
	{
		return _hasSelectableItems;
	}

	/**
	 * Returns a new list of data items in display order, with headers left out.
	 */
	public ArrayList<TagHashMap<T>> getItems()
	{
		ArrayList<TagHashMap<T>> items = new ArrayList<TagHashMap<T>>();

		for (int i=0; i<getCount(); i++)
		{
			Class<SectionedListAdapter.SectionHeaderObject> _class = SectionHeaderObject.class;
			TagHashMap<T> obj = getItem(i);
			if (!_class.isInstance(obj))
			{
				items.add(obj);
			}
		}

		return items;
	}

	/**
	 * Returns the first non-header row in the current order, or null when the list has no data
	 * items.
	 */
	public TagHashMap<T> getFirstItem()
	{
		for (int i=0; i<getCount(); i++)
		{
			Class<SectionedListAdapter.SectionHeaderObject> _class = SectionHeaderObject.class;
			TagHashMap<T> obj = getItem(i);
			if (!_class.isInstance(obj))
			{
				return obj;
			}
		}

		return null;
	}

	/**
	 * Maps a value of layoutMapField to a layout resource id.
	 */
	private HashMap<String, Integer> layoutMap = new HashMap<>();

	/**
	 * A null map leaves the existing map in place and changes only the field name.
	 */
	public void setLayoutMap(String fieldName, HashMap<String, Integer> map) {
		layoutMapField = fieldName;
		if (null != map) {
			layoutMap = map;
		}
	}

	@Override
	public int getItemViewType(int position)
	{
		return super.getItemViewType(position);
	}

	/**
	 * One type per mapped layout plus the default row layout.
	 */
	@Override
	public int getViewTypeCount() {
		return layoutMap.size() + 1;
	}


	/**
	 * Keys are image field names from useImages. Null resets to no tints.
	 */
	public void setImageTints(HashMap<String, ColorStateList> toTints)
	{
		if (null != toTints)
		{
			this.imageTints = toTints;
		}
		else
		{
			this.imageTints = new HashMap<>();
		}
	}

	/**
	 * Only one listener is held, and each call replaces the previous one.
	 */
	public void addOnRowViewBuiltListener(OnRowViewBuiltListener<T> rowViewBuiltListener) {
		this.rowViewBuiltListener = rowViewBuiltListener;
	}

}
