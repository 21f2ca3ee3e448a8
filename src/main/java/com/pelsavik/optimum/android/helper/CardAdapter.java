package com.pelsavik.optimum.android.helper;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelsavik.optimum.android.R;

import java.util.ArrayList;

/**
 * Binds a list of T items into CardHolders, all inflated from one card layout. Card clicks go to
 * an optional listener.
 */
public class CardAdapter<T extends CardHolderItem> extends RecyclerView.Adapter<CardHolder<T>> {

    public interface CardClickListener<T extends CardHolderItem> {

        void call(CardHolder<T> holder, View v, CardAdapter adapter);
    }

    /**
     * May be null, in which case clicks on cards are ignored.
     */
    private CardClickListener cardClickListener;
    private int cardLayout;
    private ArrayList<T> items = new ArrayList<>();

    public CardAdapter(int cardLayout, CardClickListener cardClickListener) {
        super();
        this.cardLayout = cardLayout;
        this.cardClickListener = cardClickListener;
    }

    public CardAdapter() {
        this(R.layout.card_default, null);
    }

    public CardAdapter(int cardLayout) {
        this(cardLayout, null);
    }

    public CardAdapter(CardClickListener cardClickListener) {
        this(R.layout.card_default, cardClickListener);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public CardHolder<T> onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        final View v = LayoutInflater.from(parent.getContext())
                .inflate(getCardLayout(), parent, false);
        final CardHolder<T> ch = new CardHolder<T>(v);
        final CardAdapter adapter = this;
        // One listener is attached per created view. It captures its holder, so at click time
        // holder.getItem() is whatever was bound last.
        v.setOnClickListener(new View.OnClickListener() {

            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so a null listener just drops the click.
                if (adapter.cardClickListener != null) {
                    adapter.cardClickListener.call(ch, v, adapter);
                }
            }
        });
        return ch;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(CardHolder<T> holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        T item = items.get(position);
        holder.applyItem(item);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Subclasses can override this to choose the layout per adapter.
     */
    protected int getCardLayout() {
        return cardLayout;
    }

    /**
     * Stores the caller's list itself, so later changes to it show through. Neither setter
     * notifies the adapter, so callers must do that for the RecyclerView to redraw.
     */
    public void setItems(ArrayList<T> items) {
        this.items = items;
    }
    public void appendItems(ArrayList<T> items) {
        this.items.addAll(items);
    }
}
