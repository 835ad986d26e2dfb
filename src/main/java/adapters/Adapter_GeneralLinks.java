/*
 * Binds a list of lstviewlinks to rows of the generallinksshape layout, showing caption, insert
 * date and user name. Fixed links also get a visible pin and blue caption text. getView inflates a
 * row only when no recycled view is given, caches its views and bold font in a PreviewItemHolder
 * kept in the row's tag, and refills that holder for whichever item the row now shows. mData is
 * the same list passed to the ArrayAdapter base, so the count and the bound items come from one
 * list.
 */
package adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtenia.linkat.R;

import java.util.ArrayList;

import models.lstviewlinks;

public class Adapter_GeneralLinks extends ArrayAdapter<lstviewlinks>{

	 private Context mContext;
	 private ArrayList<lstviewlinks> mData;
	 
	 
	@Override
	public int getCount() {
		return mData.size();
	}
	
	@Override
	public long getItemId(int i) {
		// The position doubles as the item id, so ids are not stable across list changes.
		return i;
	}

	public Adapter_GeneralLinks(Context context, ArrayList<lstviewlinks> objects) {
		super(context, R.layout.generallinksshape, objects);
		 mContext=context;
	 	 mData=objects;
	}
	
	/**
	 * One holder per inflated row, attached with setTag, so a recycled row skips view lookups and
	 * font loading.
	 */
	static class PreviewItemHolder {
        private TextView linkcaption;
        private TextView insertdate;
        private TextView username; 
        private ImageView imgpin;
        private Typeface fonth;
    }
	 
	    @Override
	    public View getView(int position, View row, ViewGroup parent) {	   
		    
		    	 PreviewItemHolder holder;
		    	
				if(row==null){
				     LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                 row=inflater.inflate(R.layout.generallinksshape, null);
				     //holder
				     holder=new PreviewItemHolder();
				     holder.fonth=Typeface.createFromAsset(mContext.getAssets(), "DroidSansArabic.ttf");
				     holder.linkcaption=row.findViewById(R.id.generallinks_linkcaption);
				     holder.insertdate=row.findViewById(R.id.generallinks_dateofinsert);
				     holder.username=row.findViewById(R.id.generallinks_username);
				     holder.imgpin=row.findViewById(R.id.generallinks_imgpin);
				     //set views   
				     holder.linkcaption.setTypeface(holder.fonth, Typeface.BOLD);
				     row.setTag(holder);
				}else{
					  holder=(PreviewItemHolder)row.getTag();
				}
				
				
                //fill views
				if(!mData.get(position).getLinkcaption().isEmpty() || mData.size()>1 ){
				    row.setVisibility(View.VISIBLE);

				    // Both branches set the pin visibility and the caption color, so a recycled
				    // row never keeps the styling of the item it showed before.
				    if(mData.get(position).getFixedlink()){
				       //set blue pin and text color
				       holder.imgpin.setVisibility(View.VISIBLE);
	 			       // The color is resolved from resources on every bind, for both fixed and
	 			       // normal links.
	 			       holder.linkcaption.setTextColor(getContext().getResources().getColor(R.color.textblue));
				    }else{
						  //set transparent pin and normal text color
						  holder.imgpin.setVisibility(View.INVISIBLE);
			    		  holder.linkcaption.setTextColor(getContext().getResources().getColor(R.color.textcolor));
			    	}
				    
		            holder.linkcaption.setText(mData.get(position).getLinkcaption());
		            holder.insertdate.setText(mData.get(position).getDateofinsert());
		            holder.username.setText(mData.get(position).getUsername());
			        
			    
			    }else{
		        	// Hidden rows are made visible again above when the view is recycled for
		        	// another item.
		        	row.setVisibility(View.INVISIBLE);
		        }
				//return row view
		        return row;
	    
	    }

}
