/*
 * Binds a list of lstviewlinks to rows of the mylinksshape layout, showing caption, insert date,
 * favorites count, link type and a user name. Each inflated row gets a PreviewItemHolder in its
 * tag holding its views, a bold font and the "LinkatSystem" preferences. Recycled rows reuse that
 * holder. The user name is read from those preferences rather than from the item, so every row
 * shows the same stored name. mData is the same list passed to the ArrayAdapter base, so getCount
 * matches the items bound.
 */
package adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valtenia.linkat.R;

import java.util.ArrayList;

import models.lstviewlinks;

public class Adapter_MyLinks extends ArrayAdapter<lstviewlinks>{

	 private Context mContext;
	 private ArrayList<lstviewlinks> mData;
	 
	 
	@Override
	public int getCount() {
		return mData.size();
	}
	
	@Override
	public long getItemId(int i) {
		// Returns the position as the id, so ids shift when the list changes.
		return i;
	}

	public Adapter_MyLinks(Context context, ArrayList<lstviewlinks> objects) {
		super(context, R.layout.mylinksshape, objects);
		 mContext=context;
	 	 mData=objects;
	}
	
	static class PreviewItemHolder {
        private TextView linkcaption;
        private TextView insertdate;
        private TextView linktype;
        private TextView favoritescount;
        private Typeface fonth;
        private TextView usernamestr; 
        /**
         * Kept per row so the preferences lookup runs once per inflated row rather than on every
         * bind.
         */
        SharedPreferences  appPreferences;
    }
	 
	    @Override
	    public View getView(int position, View row, ViewGroup parent) {	   
		    
		    	 PreviewItemHolder holder;
				if(row==null){
				     LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                 row=inflater.inflate(R.layout.mylinksshape, null);
				     //holder
				     holder=new PreviewItemHolder();
				     holder.fonth=Typeface.createFromAsset(mContext.getAssets(), "DroidSansArabic.ttf");
				     holder.linkcaption=row.findViewById(R.id.mylinks_linkcaption);
				     holder.insertdate=row.findViewById(R.id.mylinks_dateofinsert);
				     holder.linktype=row.findViewById(R.id.mylinks_linktype);
				     holder.favoritescount=row.findViewById(R.id.mylinks_linkfavoritscount);
				     holder.usernamestr=row.findViewById(R.id.mylinks_username);
				     //set views   
				     holder.linkcaption.setTypeface(holder.fonth, Typeface.BOLD);
				     holder.appPreferences = mContext.getSharedPreferences("LinkatSystem", Context.MODE_PRIVATE);
				     row.setTag(holder);
				}else{
					  holder=(PreviewItemHolder)row.getTag();
				}
				
				
                //fill views
				if(!mData.get(position).getLinkcaption().isEmpty() || mData.size()>1){
		            row.setVisibility(View.VISIBLE);
		            // The count is converted to text first because TextView.setText(int) treats an
		            // int as a string resource id. A count of 5 becomes "5".
		            holder.favoritescount.setText(Integer.toString(mData.get(position).getFavoritescount()));
					holder.linkcaption.setText(mData.get(position).getLinkcaption());
		            holder.insertdate.setText(mData.get(position).getDateofinsert());
		            // Reads the "username" key from shared preferences instead of the item's own
		            // username, so all rows display one name.
		            holder.usernamestr.setText(holder.appPreferences.getString("username", null).toString());
		            // true shows "Private Link" and false shows "General Link". Both branches set
		            // the text, so a recycled row never keeps the old label.
		            if(mData.get(position).getLinktype())
		            {
		                holder.linktype.setText("Private Link");
		            }else{
		               holder.linktype.setText("General Link");
		            }    
		        }else{
		        	// Shown again above when the recycled row is filled with a link.
		        	row.setVisibility(View.INVISIBLE);
		        }
				//return row view
		        return row;
	    
	    }

}
