/*
 * Declares what mosaic fragments need from their host activity: all sortable tags, the tags the
 * user chose, the posts, and a way to register the card adapter.
 */
package com.pelsavik.optimum.android.activity;

import com.pelsavik.optimum.android.fragment.MosaicFilterFragment;
import com.pelsavik.optimum.android.fragment.MosaicFragment;
import com.pelsavik.optimum.android.helper.posts.Post;

import java.util.ArrayList;

public interface IMosaicActivity {

    ArrayList<MosaicActivity.SortedTags> getAllTags();
    ArrayList<MosaicFilterFragment.ChosenTag> getChosenTags();
    ArrayList<Post> getPosts();
    void setAdapter(MosaicFragment.PostCardAdapter adapter);

}
