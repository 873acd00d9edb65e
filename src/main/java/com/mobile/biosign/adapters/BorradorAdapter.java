/*
 * Shows a list of drafts (Borrador) with edit, delete and send buttons on each row, and lets a
 * text filter narrow the rows. The adapter keeps two lists built from the input: allItems is the
 * fixed source for filtering, and visibleItems is what getCount and getView read. BorradorFilter
 * builds the match list off the UI thread. publishResults then swaps it into visibleItems and
 * reattaches the adapter to the activity's list view so the rows are rebuilt. Button taps and the
 * pending-download panel pass the draft to Activity_Listado or ListadoActions, so the activity
 * passed in must be an Activity_Listado.
 */
package com.mobile.biosign.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.biosign.Activity_Listado;
import com.mobile.biosign.ListadoActions;
import com.mobile.biosign.R;
import com.mobile.biosign.data.Borrador;
import com.mobile.biosign.data.GeneralData;

import java.util.ArrayList;

public class BorradorAdapter extends ArrayAdapter<Borrador> implements Filterable {

	private final Context context;
	private final int layoutResource;
	private final Activity activity;
	/**
	 * Always this adapter; the filter uses it to reattach the adapter to the list view.
	 */
	private BorradorAdapter listAdapter; 
	/**
	 * Copy taken at construction; filtering always searches this list, so later additions or
	 * removals in the caller's list are not seen by the filter.
	 */
	private ArrayList<Borrador> allItems;
	/**
	 * Rows currently shown; each filter result replaces it, and getCount and getView read it.
	 */
	private ArrayList<Borrador> visibleItems;
	private Filter filter;
	
	
	public BorradorAdapter(Context context, int layoutResource, Activity activity, ArrayList<Borrador> items) {
		super(context, layoutResource, items);
		this.context = context;
		this.listAdapter = this; 
		this.allItems = new ArrayList<Borrador>();
		this.visibleItems = new ArrayList<Borrador>();
		this.allItems = new ArrayList<Borrador>(items);
	    this.visibleItems = new ArrayList<Borrador>(items);
		this.layoutResource = layoutResource;
		this.activity = activity;
	}
	
	/**
	 * Tints an action icon while it is pressed: on press it applies the corporate colour from
	 * GeneralData, and on release or cancel it resets to black. Every path returns false, so the
	 * touch is not consumed and the button's click listener still fires.
	 */
	private void tintOnTouch(final ImageView iv){
		iv.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN: {
		            	// GeneralData is fetched anew on each press rather than held by the
		            	// adapter.
		            	GeneralData generalData = GeneralData.getGeneralDataFromBD(context);
		        		String color = generalData.getColorCorporativo();
		        		// Check if color is valid
		        		if(color != null && !color.equals("")) {
		        			// Color.parseColor throws IllegalArgumentException for text it cannot
		        			// parse; that case returns and leaves the current filter in place
		        			// instead of setting black.
		        			try {
		        				int parsedColor = Color.parseColor(color);
		        				iv.setColorFilter(parsedColor, PorterDuff.Mode.SRC_IN);
		        				return false;
		        			} catch (Exception e) {
		        				return false;
		        			}
		        		}
		        		// If corporative color is not valid stay black
		        		iv.setColorFilter(context.getResources().getColor(android.R.color.black), PorterDuff.Mode.SRC_IN);
		                break;
		            }
		            case MotionEvent.ACTION_UP:
		            case MotionEvent.ACTION_CANCEL: {
		            	iv.setColorFilter(context.getResources().getColor(android.R.color.black), PorterDuff.Mode.SRC_IN);
		                //set color filter here for normal state button
		                break;
		            }
		        }
		        return false;
		    }
		});
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Reuses the recycled row when the list supplies one; inflating with the parent and
		// attachToRoot false applies the parent's layout parameters without adding the row to it.
		View rowView = convertView;
		
		if(rowView == null)
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(layoutResource, parent, false);
		}  
		
		// Position indexes visibleItems rather than the ArrayAdapter's own list, so it agrees with
		// getCount after filtering.
		final Borrador borrador = visibleItems.get(position);
		if(borrador != null) {

			TextView texto = (TextView)rowView.findViewById(R.id.textoNombre);
			ImageView btnEditar = (ImageView)rowView.findViewById(R.id.botonEditar);
			ImageView btnBorrar = (ImageView)rowView.findViewById(R.id.botonBorrar);
			ImageView btnEnviar = (ImageView)rowView.findViewById(R.id.botonEnviar);
			texto.setText(borrador.getNombreArchivoDisplay());
			
			// Listeners are set on every bind so a recycled row always acts on the draft it now
			// shows.
			btnEditar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((Activity_Listado)activity).decryptDraftToHandler(borrador, Activity_Listado.listHandler, 10);
				}
			});

			btnBorrar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					GeneralData generalData = GeneralData.getGeneralDataFromBD(context);
					((Activity_Listado)activity).confirmDeleteDraft(borrador, generalData);
				}
			});
			
			btnEnviar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((Activity_Listado)activity).showSendDialog(borrador);
				}
			});
			
			tintOnTouch(btnEditar);
			tintOnTouch(btnBorrar);
			tintOnTouch(btnEnviar);
			
			LinearLayout actionsLayout = (LinearLayout)rowView.findViewById(R.id.layoutAccionesDescargado);
			LinearLayout pendienteLayout = (LinearLayout)rowView.findViewById(R.id.layoutDescargaPendiente);
			GeneralData generalData = GeneralData.getGeneralDataFromBD(getContext());
			
			// A draft that came from the server but is not yet downloaded shows only the pending
			// panel; any other draft shows the action buttons. Both visibilities are set each time
			// because a recycled row may carry the other state.
			if(borrador.getIsFromServer() && !borrador.getIsDownloaded(generalData)) {
				actionsLayout.setVisibility(View.GONE);
				pendienteLayout.setVisibility(View.VISIBLE);
			} else {
				actionsLayout.setVisibility(View.VISIBLE);
				pendienteLayout.setVisibility(View.GONE);
			}
			
		    // The listener is attached in both states, but the panel can be tapped only while it
		    // is visible, that is while a download is pending.
		    pendienteLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ListadoActions.launchDescargaBorrador((Activity_Listado) activity, borrador);
				}
			});
		}
		
		return rowView;
	}
	
	@Override
	public int getCount() {
		// Counts the filtered rows, so the list never asks for a position beyond visibleItems.
		return visibleItems.size();
	}
	 
	@Override
	public Filter getFilter() {
		if(filter == null)
			filter = new BorradorFilter();
		return filter;
	}
	
	private class BorradorFilter extends Filter {

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread after performFiltering; the copy keeps visibleItems a separate
			// list even when an empty constraint returned allItems itself.
			visibleItems = new ArrayList<Borrador>((ArrayList<Borrador>) results.values);
			// Reattach the adapter so the list redraws with the filtered items
			ListView listView = (ListView) activity.findViewById(R.id.tl_listado);
			// Clearing and then setting the adapter again makes the list view drop its rows and
			// call getCount and getView afresh.
			listView.setAdapter(null);
			listView.setAdapter(listAdapter);
			}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			// Android's Filter calls this on a worker thread, so it only reads allItems and builds
			// new lists, touching no views.
			ArrayList<Borrador> filteredItems = new ArrayList<Borrador>();
			FilterResults results = new FilterResults();

			// A null or empty constraint restores every item. Otherwise matching is a
			// case-insensitive substring test on the display name, so "CONT" matches "contrato".
			if(constraint != null && constraint.toString().length() > 0) {
				for(Borrador item : allItems) {
					if(item.getNombreArchivoDisplay().toLowerCase().contains(constraint.toString().toLowerCase())) {
						filteredItems.add(item);
					}
				}
				results.values = filteredItems;
				results.count = filteredItems.size();
			} else {
				results.values = allItems;
				results.count = allItems != null ? allItems.size() : 0;
			}

			return results;
		}
	}
	
	/**
	 * Opens a draft outside the row buttons. If the draft is not downloaded it launches the
	 * download; otherwise it decrypts it into Activity_Listado.listHandler with the same code 10
	 * the edit button uses.
	 */
	public void openBorrador(Borrador borrador) {
		if(!borrador.getIsDownloaded(GeneralData.getGeneralDataFromBD(context))) {
			ListadoActions.launchDescargaBorrador((Activity_Listado) activity, borrador);
		} else {
			((Activity_Listado) activity).decryptDraftToHandler(borrador, Activity_Listado.listHandler, 10);
		}
	}
	
}
