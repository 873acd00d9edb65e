/*
 * Lists templates as downloaded or pending, narrows them with a text filter and, on tap, copies a
 * downloaded template or starts its download. It keeps allPlantillas for filtering and
 * visiblePlantillas for display. PlantillaFilter matches toString without regard to case, and
 * publishResults replaces visiblePlantillas and reattaches the adapter to the activity's list
 * view. The activity must be an Activity_Listado for the tap actions.
 */
package com.mobile.biosign.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.biosign.Activity_Listado;
import com.mobile.biosign.ListadoActions;
import com.mobile.biosign.R;
import com.mobile.biosign.data.GeneralData;
import com.mobile.biosign.data.Plantilla;

import java.util.ArrayList;

public class PlantillaAdapter extends ArrayAdapter<Plantilla> {

	private final Context context;
	private final int layoutResource;
	private final Activity activity; 
	private PlantillaAdapter listAdapter; 
	/**
	 * Copy of the items made at construction; the filter always searches this list.
	 */
	private ArrayList<Plantilla> allPlantillas;
	/**
	 * What getCount and getView show; each filter result replaces it.
	 */
	private ArrayList<Plantilla> visiblePlantillas;
	private Filter filter;
	
	public PlantillaAdapter(Context context, int layoutResource, Activity activity, ArrayList<Plantilla> items) {
		super(context, layoutResource, items);
		this.context = context;
		this.listAdapter = this; 
		this.allPlantillas = new ArrayList<Plantilla>();
		this.visiblePlantillas = new ArrayList<Plantilla>();
		this.allPlantillas = new ArrayList<Plantilla>(items);
	    this.visiblePlantillas = new ArrayList<Plantilla>(items);
		this.layoutResource = layoutResource;
		this.activity = activity;
	}
	@Override
	public int getCount() {
		return visiblePlantillas.size();
	}
	
	@Override
	public Filter getFilter() {
		if(filter == null)
			filter = new PlantillaFilter();
		return filter;
	}
	
	private class PlantillaFilter extends Filter {

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread; copying keeps visiblePlantillas apart from allPlantillas when
			// an empty constraint returned that list.
			visiblePlantillas = new ArrayList<Plantilla>((ArrayList<Plantilla>) results.values);
			// Reattach the adapter so the list redraws with the filtered items
			ListView listView = (ListView) activity.findViewById(R.id.tl_listado);
			// Reattaching forces the list view to call getCount and getView again for the new
			// rows.
			listView.setAdapter(null);
			listView.setAdapter(listAdapter);
			}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			ArrayList<Plantilla> filteredItems = new ArrayList<Plantilla>();
			FilterResults results = new FilterResults();

			// A null or empty constraint returns every template; otherwise a template is kept when
			// its toString contains the text, ignoring case.
			if(constraint != null && constraint.toString().length() > 0) {
				for(Plantilla item : allPlantillas) {
					if(item.toString().toLowerCase().contains(constraint.toString().toLowerCase())) {
						filteredItems.add(item);
					}
				}
				results.values = filteredItems;
				results.count = filteredItems.size();
			} else {
				results.values = allPlantillas;
				results.count = allPlantillas != null ? allPlantillas.size() : 0;
			}

			return results;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		
		if(rowView == null)
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(this.layoutResource, parent, false);
		}  
		
		final Plantilla plantilla = visiblePlantillas.get(position);
		if(plantilla != null) {
			//Texto nombre
			TextView texto = (TextView)rowView.findViewById(R.id.textoNombre);
			TextView textEstado = (TextView)rowView.findViewById(R.id.textoEstado);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.imagen_estado);
			texto.setText(plantilla.getNombre());
			
			// Starts from the pending text and icon and switches both only when the template is
			// downloaded, so a recycled row is always reset.
			String estadoDesc = context.getString(R.string.listado_estado_pendiente);
			imageView.setImageResource(R.drawable.pendiente);
			if(plantilla.isDescargada(GeneralData.getGeneralDataFromBD(context))) {
				estadoDesc = context.getString(R.string.listado_estado_descargada);
				imageView.setImageResource(R.drawable.firmado);
			}
			
			textEstado.setText(estadoDesc);
		}
		
		// Download state is read again at tap time rather than taken from binding, so a download
		// that finished after the row was drawn leads to the copy branch.
		rowView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GeneralData generalData = GeneralData.getGeneralDataFromBD(context);
				if(plantilla.isDescargada(generalData)) {
					plantilla.copyPlantilla((Activity_Listado)activity, generalData);
				} else {
					ListadoActions.launchDescargaPlantilla((Activity_Listado) activity, plantilla);
				}
			}
		});
		
		return rowView;
	}
	
	
	
}
