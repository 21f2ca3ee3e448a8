/*
 * Shows posts as cards in a vertical staggered grid, keeping only posts that satisfy every tag
 * group the activity reports as chosen. Posts come from the activity or, if it has none and a url
 * is set, are loaded asynchronously through OptimumProxy. Either path filters a copy of the list
 * and then calls buildAdapter, which also gives the adapter to the activity. The adapter
 * additionally offers a title-substring Filter, and CardHolder renders each card's caption, image,
 * badge and prices.
 */
package com.pelsavik.optimum.android.fragment;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.activity.IMosaicActivity;
import com.pelsavik.optimum.android.activity.MosaicActivity;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.events.PostContentIntent;
import com.pelsavik.optimum.android.helper.menu.MenuType;
import com.pelsavik.optimum.android.helper.posts.Post;
import com.pelsavik.optimum.android.vertical.EcommerceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;

public class MosaicFragment extends Fragment{

	private RecyclerView recyclerView;	

	private String url;
	private ArrayList<Post> posts = new ArrayList<Post>();
	private ArrayList<Post> filteredPosts = new ArrayList<Post>();

	private PostCardAdapter adapter;
	private GridLayoutManager layoutManager;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
		View v = inflater.inflate(R.layout.mosaic_fragment, container, false);
		recyclerView = (RecyclerView)v.findViewById(R.id.mosaic_fragment_list);

		recyclerView.setHasFixedSize(true);
		layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.post_mosaic_columns));
		// Column count comes from the post_mosaic_columns integer resource, so it can differ per
		// screen configuration.
		recyclerView.setLayoutManager(new StaggeredGridLayoutManager(getResources().getInteger(R.integer.post_mosaic_columns), StaggeredGridLayoutManager.VERTICAL));

		// Posts already held from an earlier view creation are reused instead of asking the
		// activity again.
		if(posts == null || posts.size() <= 0)
			posts = ((IMosaicActivity)getActivity()).getPosts();

		if(posts != null) {
			ArrayList<MosaicFilterFragment.ChosenTag> chosenTags = ((IMosaicActivity)getActivity()).getChosenTags();

			if(chosenTags.size() > 0){
				// filterPosts removes items in place, so it is given a copy and posts keeps the
				// unfiltered list.
				ArrayList<Post> tempPosts = new ArrayList<>(posts);
				filteredPosts = filterPosts(tempPosts, chosenTags);
			}else{
				filteredPosts = new ArrayList<Post>(posts);				
			}
			buildAdapter();

		} else if (url != null) {
			// Until the callback runs, the grid has no adapter and shows nothing.
			OptimumProxy.getInstance().startLoadPosts(getActivity(), url, false,
				new OptimumProxy.JsonArrayResultCallback() {
					@Override
					public void call(JSONArray result) {						
						posts = Post.createList(result);

						// Unlike the synchronous path, this casts to the concrete MosaicActivity,
						// so the callback requires that activity class.
						ArrayList<MosaicFilterFragment.ChosenTag> chosenTags = ((MosaicActivity) getActivity()).getChosenTags();
						
						if(chosenTags.size() > 0){
							ArrayList<Post> tempPosts = new ArrayList<>(posts);
							filteredPosts = filterPosts(tempPosts, chosenTags);
						}else{
							filteredPosts = new ArrayList<Post>(posts);				
						}						
						buildAdapter();
					}
				});
		}

	return v;
	}

	/**
	 * Replaces any earlier adapter rather than updating it, then registers the new one with the
	 * activity.
	 */
	protected void buildAdapter() {
		adapter = new PostCardAdapter(getActivity(), filteredPosts);
		recyclerView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		((IMosaicActivity)getActivity()).setAdapter(adapter);
	}

	/**
	 * Removes, from the list it is given, every post that fails containsRightLabelAndValue, and
	 * returns that same list.
	 */
	private ArrayList<Post> filterPosts(ArrayList<Post> posts, ArrayList<MosaicFilterFragment.ChosenTag> chosenTags){

		for(int i = 0; i < posts.size(); i++){

			Post currentPost = posts.get(i);

			Post.Tag[] currentPostTags = currentPost.getTags();

			// A fresh copy per post, because the check consumes the chosen list by removing groups
			// as it goes.
			boolean matchingPosts = !(containsRightLabelAndValue(currentPostTags, new ArrayList<MosaicFilterFragment.ChosenTag>(chosenTags)));

			if (matchingPosts) {
				posts.remove(i);
				// Stepping back keeps the next post from being skipped after removal; with [A, B,
				// C], removing B at index 1 makes i 0, and the loop then tests C at index 1.
				i--;
			}
		}	
		return posts;
	}

	/**
	 * Recursively takes chosen groups from the front of the list. A post passes only if, for each
	 * group, it has a tag with that exact label whose value is one of the group's values. For
	 * chosen [Color {red, blue}, Size {M}], a post tagged Color=blue passes Color, Color is
	 * removed, and then Size=L fails because L is not in {M}. The chosen list passed in is
	 * mutated.
	 */
	boolean containsRightLabelAndValue(Post.Tag[] postTags, ArrayList<MosaicFilterFragment.ChosenTag> chosenTags){

		ArrayList<String> postLabels = new ArrayList<>();
		if(postTags != null){
			for(Post.Tag element : postTags){
				postLabels.add(element.getTagLabel());
			}
		}

		if(chosenTags != null){
			// Base case of the recursion: reaching it means every group has matched.
			if(chosenTags.size()==0)
				return true;

			String firstChosenLabel = chosenTags.get(0).getLabel();

			// A post with null tags has no labels, so it fails here whenever any group is chosen.
			if(postLabels.contains(firstChosenLabel)){

				// Only the first tag with the label decides; a later tag with the same label and a
				// matching value is never checked.
				for(Post.Tag tagItem: postTags){

					if(tagItem.getTagLabel().equals(firstChosenLabel)){

						ArrayList<MosaicFilterFragment.TagItem> chosenValues = chosenTags.get(0).getValues();
						ArrayList<String> chosenValuesStringArray = new ArrayList<>();

						for(MosaicFilterFragment.TagItem value : chosenValues){
							chosenValuesStringArray.add(value.getValue());
						}

						if(chosenValuesStringArray.contains(tagItem.getTagValue())){
							chosenTags.remove(0);
							return containsRightLabelAndValue(postTags, chosenTags);
						}
						else
							return false;
					}
				}
				return true;
			}
			else
				return false;
		}
		else
			return true;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Same reflective clearing of the child fragment manager as in the filter panel,
			// rethrowing unchecked on failure.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Renders filteredPosts; the Filter works from posts, the list passed in, so it can widen a
	 * search again after narrowing it.
	 */
	public static class PostCardAdapter extends RecyclerView.Adapter<CardHolder> implements Filterable {
		private ArrayList<Post> posts;
		private ArrayList<Post> filteredPosts;

		private CardFilter filter;
		private Context context;


		public PostCardAdapter(Context context, ArrayList<Post> posts) {
			this.context = context;
			this.posts = posts;
			// Copied so that search results can replace the displayed list without touching posts.
			filteredPosts = new ArrayList<Post>(posts);
		}

		@Override
		public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
			.inflate(R.layout.card_default, parent, false);
			final CardHolder vh = new CardHolder(v);

			final PostCardAdapter adapter = this;

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The holder's post is read at click time, so after recycling it opens
					// whichever post was bound last. The detail screen receives a one-element JSON
					// array.
					Post post = vh.getPost();					
					JSONArray posts = new JSONArray();
					posts.put(post.getJson());
					PostContentIntent intent = new PostContentIntent(adapter.context, post.getTitle(), MenuType.DETAIL_GALLERY, "", posts);
					adapter.context.startActivity(intent);
				}
			});

			return vh;
		}

		@Override
		public void onBindViewHolder(CardHolder holder, int position) {
			Post post = filteredPosts.get(position);
			holder.applyPost(context, post);
		}

		@Override
		public int getItemCount() {
			return filteredPosts.size();
		}

		@Override
		public Filter getFilter() {
			// Created once and then cached, so it keeps the list reference it was first built
			// with.
			if (filter == null)
				filter = new PostCardAdapter.CardFilter(posts);
			return filter;
		}

		private class CardFilter extends Filter {
			private ArrayList<Post> posts;

			public CardFilter(ArrayList<Post> posts) {
				this.posts = posts;
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// Runs off the UI thread. Matching is case-insensitive on the card title; null or
				// empty input restores every post.
				if (constraint != null && constraint.length() > 0) {
					ArrayList<Post> tempList = new ArrayList<Post>();

					// match the constraint against the card title
					for (Post post : posts) {
						if (post.getCardTitle().toLowerCase().contains(constraint.toString().toLowerCase()))
							tempList.add(post);
					}

					filterResults.count = tempList.size();
					filterResults.values = tempList;
				} else {
					filterResults.count = posts.size();
					// Returns the filter's own list reference, so after a reset filteredPosts is
					// that list, not a copy.
					filterResults.values = posts;
				}

				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the UI thread and redraws every card with the new list.
				filteredPosts = (ArrayList<Post>) results.values;
				notifyDataSetChanged();
			}
		}
	}

	public static class CardHolder extends RecyclerView.ViewHolder {
		private Post post;

		private final NetworkImageView imageView;
		private final TextView captionView;
		private final TextView subCaptionView;

		private final CardView cardView;

		private final TextView priceView;
		private final TextView calculatedPriceView;
		private final ViewGroup priceViewContainer;

		private final ViewGroup labelContainer;

		public CardHolder(View itemView) {
			super(itemView);
			this.imageView = (NetworkImageView) itemView.findViewById(R.id.card_image);
			this.captionView = (TextView) itemView.findViewById(R.id.card_caption);
			this.subCaptionView = (TextView) itemView.findViewById(R.id.card_subcaption);
			this.cardView = (CardView) itemView.findViewById(R.id.card_view);
			this.priceView = (TextView) itemView.findViewById(R.id.card_price);
			this.calculatedPriceView = (TextView) itemView.findViewById(R.id.card_calculated_price);
			this.priceViewContainer = (ViewGroup) itemView.findViewById(R.id.card_price_container);
			this.labelContainer = (ViewGroup) itemView.findViewById(R.id.card_label_container);
		}

		/**
		 * Sets every view's visibility in each branch, because recycled holders keep state from
		 * the previous post.
		 */
		public void applyPost(Context context, Post post) {
			EcommerceManager ecommerceManager = OptimumApplication.getInstance().getEcommerceManager();

			this.post = post;

			captionView.setText(this.post.getCardTitle());
			if (this.post.getCardSubtitle() != null && !this.post.getCardSubtitle().isEmpty()) {
				subCaptionView.setVisibility(View.VISIBLE);
				// The subtitle is parsed as HTML and shown as trimmed plain text.
				subCaptionView.setText(Html.fromHtml(this.post.getCardSubtitle()).toString().trim());
			} else
				subCaptionView.setVisibility(View.GONE);
			if (this.post.getCover() != null) {
				imageView.setImageUrl(this.post.getCover().getUrl(context.getString(R.string.card_default_image_format)), OptimumProxy.getInstance().getImageLoader());
				// The badge is only shown when there is a cover; posts without one always hide it.
				if(this.post.isInEvidenza()) {
					cardView.findViewById(R.id.card_in_evidenza_container).setVisibility(View.VISIBLE);
				} else {
					cardView.findViewById(R.id.card_in_evidenza_container).setVisibility(View.GONE);
				}
			}
			else {
				imageView.setImageResource(R.drawable.image_loader);
				cardView.findViewById(R.id.card_in_evidenza_container).setVisibility(View.GONE);
			}

			Float price = post.getPrice();
			Float calculatedPrice = post.getCalculatedPrice();

			// Prices appear only when the manager allows it and both values are present; otherwise
			// the whole container is hidden.
			boolean hasPrice = ecommerceManager.showPrice() && price != null && calculatedPrice != null;
			if(hasPrice) {
				// Float.equals compares values; when both prices are equal, only the second price
				// is shown.
				if(price.equals(calculatedPrice)) {
					priceView.setVisibility(View.GONE);
					calculatedPriceView.setVisibility(View.VISIBLE);
					calculatedPriceView.setText(ecommerceManager.formatSecondPrice(calculatedPrice, price));
				} else {
					priceView.setVisibility(View.VISIBLE);
					calculatedPriceView.setVisibility(View.VISIBLE);
					priceView.setText(ecommerceManager.formatPrice(price, calculatedPrice));
					// The flag is explicitly cleared in the else case so a recycled view does not
					// keep a strike-through from an earlier card.
					if(ecommerceManager.strikePrice())
						priceView.setPaintFlags(priceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					else
						priceView.setPaintFlags(priceView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
					calculatedPriceView.setText(ecommerceManager.formatSecondPrice(calculatedPrice, price));
				}
				// Zero prices are hidden after the branch above, so price 0 and calculated price 0
				// leave both hidden inside a visible container.
				if (price == 0.0f)
					priceView.setVisibility(View.GONE);
				if (calculatedPrice == 0.0f)
					calculatedPriceView.setVisibility(View.GONE);
				priceViewContainer.setVisibility(View.VISIBLE);
			} else {
				priceView.setVisibility(View.GONE);
				calculatedPriceView.setVisibility(View.GONE);
				priceViewContainer.setVisibility(View.GONE);
			}
		}

		public Post getPost() {
			return post;
		}
	}
}
