/*
 * Count, item and id all come from the list given to the constructor. The look of each row is left
 * entirely to the factory, which gets the convertView so it can reuse a recycled row.
 */
package br.com.brilaria.smobileresponder.resources;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A generic ListView adapter that delegates building each row's view to an ITemplateFactory.
 */
public class TemplatedListAdapter<T> extends BaseAdapter {
    private List<T> data;
    private LayoutInflater inflater;
    private ITemplateFactory<T> templateFactory;

    /**
     * Implementations receive the recycled convertView, which may be null, and must return the
     * view to show; getView returns it as is.
     */
    public interface ITemplateFactory<X>{
        View buildView(LayoutInflater inflater, X item, View convertView, ViewGroup parent);
    }

    public TemplatedListAdapter(Context context, List<T> data, ITemplateFactory<T> templateFactory){
        this.inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
        this.templateFactory = templateFactory;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes whenever items are inserted or
        // removed before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = data.get(position);

        return this.templateFactory.buildView(inflater, item, convertView, parent);
    }

}
