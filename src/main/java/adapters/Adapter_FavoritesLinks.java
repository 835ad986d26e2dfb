/*
 * Binds a list of lstviewlinks to rows of the favoriteslinkshape layout, showing each link's
 * caption, user name and insert date. getView inflates a row only when no recycled view is passed
 * in. It stores a PreviewItemHolder in the row's tag and reads it back on reuse, so view lookups
 * and font loading happen once per inflated row. The list handed to the ArrayAdapter base is the
 * same object kept in mData, so getCount and getView read one list.
 */
package adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valtenia.linkat.R;

import java.util.ArrayList;

import models.lstviewlinks;

public class Adapter_FavoritesLinks extends ArrayAdapter<lstviewlinks>{

	 private Context mContext;
	 /**
	  * The same list given to super; getCount and getView index straight into it.
	  */
	 private ArrayList<lstviewlinks> mData;
	 
	@Override
	public int getCount() {
		return mData.size();
	}
	
	@Override
	public long getItemId(int i) {
		// The row id is just the position, so an item's id changes when items before it are
		// inserted or removed.
		return i;
	}

	public Adapter_FavoritesLinks(Context context, ArrayList<lstviewlinks> objects) {
		super(context, R.layout.favoriteslinkshape, objects);
		 mContext=context;
	 	 mData=objects;
	}
	
	/**
	 * Cached in the row's tag so that findViewById and the font asset are resolved only when a row
	 * is first inflated.
	 */
	static class PreviewItemHolder {
        private TextView linkcaption;
        private TextView insertdate;
        private TextView username;
        private Typeface fonth;
    }
	 
	    @Override
	    public View getView(int position, View row, ViewGroup parent) {	   
		    
		    	 PreviewItemHolder holder;
				if(row==null){
				     LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                 row=inflater.inflate(R.layout.favoriteslinkshape, null);
				     //holder
				     holder=new PreviewItemHolder();
				     holder.fonth=Typeface.createFromAsset(mContext.getAssets(), "DroidSansArabic.ttf");
				     holder.linkcaption=row.findViewById(R.id.favoriteslinks_linkcaption);
				     holder.insertdate=row.findViewById(R.id.favoriteslinks_dateofinsert);
				     holder.username=row.findViewById(R.id.favoriteslinks_username);
				     
				     //set views   
				     holder.linkcaption.setTypeface(holder.fonth, Typeface.BOLD);
				     row.setTag(holder);
				}else{
					  holder=(PreviewItemHolder)row.getTag();
				}
				
				
                //fill views
				if(!mData.get(position).getLinkcaption().isEmpty() || mData.size()>1){
		            row.setVisibility(View.VISIBLE);
		            holder.linkcaption.setText(mData.get(position).getLinkcaption());
					holder.username.setText(mData.get(position).getUsername());
		            holder.insertdate.setText(mData.get(position).getDateofinsert());    
		        }else{
		        	// A recycled view hidden here is made visible again above if reused for a
		        	// later item.
		        	row.setVisibility(View.INVISIBLE);
		        }
				//return row view
		        return row;
	    
	    }

}
