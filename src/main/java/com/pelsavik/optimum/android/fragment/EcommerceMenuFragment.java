/*
 * Builds an expandable, indented menu tree from a MenuEntry root and reports which features belong
 * to the selected entry. buildMenu runs only once both the root (setRoot) and the content view
 * (onViewCreated) are present, so it does not matter which of the two comes first. While each item
 * view is built, the features in an entry's payload are stored under that entry's node id, under
 * each of its ancestors' node ids and under the null key. The null key stands for the whole menu.
 * Selecting a header reports the entry and its collected features to the callback. Clearing the
 * selection reports null and the root's features instead.
 */
package com.pelsavik.optimum.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.pelsavik.android.ViewGroupWrapperAnimator;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.helper.ecommerce.Feature;
import com.pelsavik.optimum.android.helper.menu.MenuEntry;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EcommerceMenuFragment extends Fragment {
	
	/**
	 * Added once per nesting level to a title. An entry two levels below the root's children
	 * therefore shows six leading spaces.
	 */
	public static String DEFAULT_TITLE_PREFIX = "   ";
	
	/**
	 * Receives the selected entry, or null when nothing is selected, together with the features
	 * gathered for that entry's subtree. The list can be null if no feature was placed under that
	 * key.
	 */
	public interface ItemClickCallback {
		public void call(MenuEntry wMenuEntry, ArrayList<Feature> wFeatures);
	}
	
	private MenuEntry menuRoot;
	private ViewGroup contentView;
	/**
	 * Maps each item's header view back to its entry, so a click on a header can find which entry
	 * it stands for.
	 */
	private HashMap<View, MenuEntry> viewNodeIdMap = new HashMap<View, MenuEntry>();
	/**
	 * Node id to the features of that node and its whole subtree. The null key holds every feature
	 * in the menu.
	 */
	private HashMap<Integer, ArrayList<Feature>> featuresMap = new HashMap<Integer, ArrayList<Feature>>();
	private ItemClickCallback itemClickCallback;
	/**
	 * The one header that is currently activated, or null. Activating another header deactivates
	 * this one first.
	 */
	private View selectedItemView;
	private View loader;
	
	public void setOnItemClickCallback(ItemClickCallback wItemClickCallback) {
		itemClickCallback = wItemClickCallback;
	}

	/**
	 * Builds at once if the view already exists; otherwise onViewCreated will build later.
	 */
	public void setRoot(MenuEntry wMenuRoot) {
		menuRoot = wMenuRoot;
		buildMenu();
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_ecommerce_menu, container, false);
		return v;
	}

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        contentView = (ViewGroup)view.findViewById(R.id.ecommerce_content);
        loader = view.findViewById(R.id.ecommerce_menu_loader);
        // The loader stays visible until buildMenu finds both a root and a content view.
        loader.setVisibility(View.VISIBLE);
        
		buildMenu();
    }

	private void buildMenu() {
		
		// Both are needed. menuRoot comes from setRoot and contentView from onViewCreated, and
		// either may arrive first.
		if (menuRoot != null && contentView != null) {
			for (MenuEntry child : menuRoot.getChildren()) {
				// Top-level entries get an empty prefix. Deeper entries get one more
				// DEFAULT_TITLE_PREFIX for each level.
				ViewGroup itemView = buildMenuItem(child, contentView, "");
				contentView.addView(itemView);
			}
			loader.setVisibility(View.GONE);
			
			// call itemclickcallback con il menuentry == null
			if (itemClickCallback != null)
				itemClickCallback.call(null, featuresMap.get(null));
		}
	}

	/**
	 * Adds the feature to the list stored under the given key, or under null for the root. The
	 * contains check uses Feature.equals, so a feature reached through several children is kept
	 * only once in an ancestor's list.
	 */
	private void placeFeature(Integer wNodeId, Feature wFeature) {
		ArrayList<Feature> features = featuresMap.get(wNodeId);
		if (features == null)
			features = new ArrayList<Feature>();

		if (!features.contains(wFeature))
			features.add(wFeature);
		
		// A list created just above is not yet in the map, so this put is what stores it.
		featuresMap.put(wNodeId, features);
	}
	
	/**
	 * Reads the payload's "features" array and skips elements that are not objects. For an entry C
	 * under B under A, each feature goes under C, then B, then A, then null.
	 */
	private void placeFeatures(MenuEntry wMenuEntry) {
		JSONObject payload = wMenuEntry.getPayload();
		if (payload != null) {
			JSONArray featuresJson = payload.optJSONArray("features");
			if (featuresJson != null) {
				for (int i = 0 ; i < featuresJson.length(); i++) {
					JSONObject featureJson = featuresJson.optJSONObject(i);
					if (featureJson != null) {
						
						Feature feature = new Feature(featureJson);
						
						// al nodo
						placeFeature(wMenuEntry.getNodeId(), feature);
						// ai parent
						MenuEntry pm = wMenuEntry.getParent();
						while (pm != null) {
							placeFeature(pm.getNodeId(), feature);
							pm = pm.getParent();
						}
						// alla root
						placeFeature(null, feature);
					}
				}
			}
		}
	}
	
	/**
	 * Inflates an item view and registers its header. It wires the selection and expand/collapse
	 * handlers, then recursively builds the children into this item's own children container. That
	 * container starts shifted up so that it hides behind the header.
	 */
	private ViewGroup buildMenuItem(final MenuEntry wMenuItem, ViewGroup wParentView, String wTitlePrefix) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		final ViewGroup itemView = (ViewGroup)inflater.inflate(R.layout.ecommerce_menu_item, null);
		final View itemHeader = itemView.findViewById(R.id.ecommerce_menu_item_header);
        viewNodeIdMap.put(itemHeader, wMenuItem);
		
		placeFeatures(wMenuItem);

        itemHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the active header deselects it. Clicking any other header moves the
                // single selection to it.
                if (v.isActivated() == true) {
                    v.setActivated(false);
                    selectedItemView = null;
                } else {
                    if (selectedItemView != null)
                        selectedItemView.setActivated(false);
                    v.setActivated(true);
                    selectedItemView = v;
                }

                if (itemClickCallback != null) {
                    if (selectedItemView == null) {
                        itemClickCallback.call(null, featuresMap.get(null));
                    } else {
                        // The selected view is always a header registered in viewNodeIdMap, so the
                        // lookup finds its entry.
                        MenuEntry menuPath = viewNodeIdMap.get(selectedItemView);
                        itemClickCallback.call(menuPath, featuresMap.get(menuPath.getNodeId()));
                    }
                }
            }
        });

		TextView titleView = (TextView)itemView.findViewById(R.id.ecommerce_menu_item_title);
	    titleView.setText(wTitlePrefix + wMenuItem.getTitle());
	
	    final ViewGroup childrenContainerView = (ViewGroup)itemView.findViewById(R.id.ecommerce_menu_item_children_container);
	
	    final View expandButton = itemView.findViewById(R.id.ecommerce_menu_item_button_expand);
        final View collapseButton = itemView.findViewById(R.id.ecommerce_menu_item_button_collapse);
        
	    expandButton.setVisibility(View.VISIBLE);
	    expandButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	
	            AnimatorSet animatorSet = new AnimatorSet();
	
	            // The arrow turns half a turn while the children slide into view.
	            ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(expandButton, "rotation", 0f, 180f);
	
                animatorSet.play(rotationAnim);
                
                // animazione da margin top -height + header a margin top header
	            ViewGroupWrapperAnimator anim = new ViewGroupWrapperAnimator(childrenContainerView);
	            int headerHeight = itemHeader.getHeight();
	            // Example: container 300 px high, header 60 px. The top margin goes from -240 to
	            // 60, which moves the children from behind the header to just below it.
	            ObjectAnimator slideDown = ObjectAnimator.ofInt(anim, "layoutMarginTop", -1*childrenContainerView.getHeight() + headerHeight, headerHeight);
				animatorSet.play(slideDown);

				animatorSet.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));

				animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The arrow buttons are swapped only after the animation ends. Resetting
                        // the rotation makes the hidden button start from 0 the next time it runs.
                        expandButton.setVisibility(View.GONE);
                        collapseButton.setVisibility(View.VISIBLE);

                        expandButton.setRotation(0);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {}
                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });

                animatorSet.start();
	        }
	    });
	    
	    // Every item starts collapsed, so only the expand arrow is visible.
	    collapseButton.setVisibility(View.GONE);
        collapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    
                AnimatorSet animatorSet = new AnimatorSet();
    
                ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(collapseButton, "rotation", 0f, -180f);
                animatorSet.play(rotationAnim);
                
                // animazione da margin top header a margin top -height + header
	            ViewGroupWrapperAnimator anim = new ViewGroupWrapperAnimator(childrenContainerView);
	            int headerHeight = itemHeader.getHeight();
				// The reverse of the expand slide. Example: 300 px container, 60 px header, the
				// margin goes from 60 to -240.
				ObjectAnimator slideUp = ObjectAnimator.ofInt(anim, "layoutMarginTop", headerHeight, -1*childrenContainerView.getHeight() + headerHeight);
                animatorSet.play(slideUp);
                
                animatorSet.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));

                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        expandButton.setVisibility(View.VISIBLE);
                        collapseButton.setVisibility(View.GONE);

                        collapseButton.setRotation(0);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {}
                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });

	            animatorSet.start();
            }
        });
        
		for (MenuEntry child : wMenuItem.getChildren()) {
			ViewGroup childMenuItemView = buildMenuItem(child, childrenContainerView, wTitlePrefix + DEFAULT_TITLE_PREFIX);
			childrenContainerView.addView(childMenuItemView);
		}
		
		// A leaf has nothing to expand, so neither arrow shows.
		if (wMenuItem.getChildren().size() <= 0)
			expandButton.setVisibility(View.GONE);

        // The container's height is known only after layout. At that point its margin is set to
        // the collapsed value, so children start hidden behind the header.
        final ViewTreeObserver observer = childrenContainerView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		        	// The listener is removed here so that the margin is not reset on every later
		        	// layout pass.
		        	childrenContainerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		        }
		        int h = childrenContainerView.getHeight();
		        if (h >= 0) {
		            ViewGroupWrapperAnimator anim = new ViewGroupWrapperAnimator(childrenContainerView);
		            int headerHeight = itemHeader.getHeight();
					anim.setLayoutMarginTop(-1*h + headerHeight);
		        }
            }
        });
	
		return itemView;
	}
}
