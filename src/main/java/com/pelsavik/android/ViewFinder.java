/*
 * Finds descendants of a ViewGroup that have a requested id and are instances of T, walking
 * children depth-first and grouping matches per requested id in traversal order; the root itself
 * is never tested. Both public methods build one list per id and delegate to the private recursive
 * walker.
 */
package com.pelsavik.android;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewFinder<T extends View> {
    private Class<T> tClass;

    public ViewFinder(Class<T> tClass){
        this.tClass = tClass;
    }

    /**
     * found.get(i) collects matches for viewIds[i], so found must already hold one list per id; a
     * repeated id collects the same views in each of its lists.
     */
    private
    ArrayList<ArrayList<T>>
    recursiveFindById(ViewGroup rootView, int[] viewIds, ArrayList<ArrayList<T>> found){
        for(int i=0; i < rootView.getChildCount(); ++i){
            final View child = rootView.getChildAt(i);

            for(int viewIdIndex=0; viewIdIndex < viewIds.length; ++viewIdIndex) {
                final int currViewId = viewIds[viewIdIndex];
                final ArrayList<T> currFound = found.get(viewIdIndex);
                if (child.getId() == currViewId && tClass.isInstance(child)) {
                    currFound.add(tClass.cast(child));
                }
            }

            if(child instanceof ViewGroup){
                recursiveFindById((ViewGroup)child, viewIds, found);
            }

        }
        return found;
    }

    public
    ArrayList<T> recursiveFindById(ViewGroup rootView, int viewId){
        ArrayList<ArrayList<T>> found = new ArrayList<>();
        found.add(new ArrayList<T>());
        return recursiveFindById(rootView, new int[]{ viewId }, found).get(0);
    }

    public
    ArrayList<ArrayList<T>> recursiveFindById(ViewGroup rootView, int[] viewIds){
        ArrayList<ArrayList<T>> retVal = new ArrayList<>();
        for(int viewId : viewIds){
            retVal.add(new ArrayList<T>());
        }
        return recursiveFindById(rootView, viewIds, retVal);
    }
}
