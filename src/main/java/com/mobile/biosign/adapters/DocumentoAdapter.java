/*
 * Lists documents with a name, two titles and a status text and icon, and lets a text filter
 * narrow the rows. The context, layout, activity and both document lists are static, so building a
 * new adapter replaces them for every instance of this class. DocumentoFilter matches each
 * document's toString against allDocumentos, and publishResults swaps the result into
 * visibleDocumentos before reattaching the adapter to the list view. Tapping a row reloads the
 * document by id, stores it in AppState.selectedDocumento and starts decryption or download
 * through ListadoActions.
 */
package com.mobile.biosign.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.biosign.Activity_Listado;
import com.mobile.biosign.AppState;
import com.mobile.biosign.ListadoActions;
import com.mobile.biosign.R;
import com.mobile.biosign.data.Documento;
import com.mobile.biosign.data.GeneralData;
import com.mobile.biosign.helpers.database.DocumentoDb;

import java.util.ArrayList;

public class DocumentoAdapter extends ArrayAdapter<Documento> {

	private static Context context;
	private static int layoutResource;
	private static Activity activity; 
	private static ArrayList<Documento> allDocumentos;
	private static ArrayList<Documento> visibleDocumentos;
	private DocumentoAdapter listAdapter; 
	private Filter filter;
	/**
	 * Shown in place of an empty title.
	 */
	private final String placeholder = "-";
	
	public DocumentoAdapter(Context context, int layoutResource, Activity_Listado activity, ArrayList<Documento> documentos) {
	
		// The layout passed here is the one stored before this constructor updates it
		super(context, DocumentoAdapter.layoutResource, documentos);
		
		this.context = context;
		this.listAdapter = this; 
		this.allDocumentos = new ArrayList<Documento>();
		this.visibleDocumentos = new ArrayList<Documento>();
		this.allDocumentos = new ArrayList<Documento>(documentos);
	    this.visibleDocumentos = new ArrayList<Documento>(documentos);
		
		this.layoutResource = layoutResource;
			
		// From here allDocumentos is the caller's list itself rather than the copy made above, so
		// filtering searches whatever that list holds when the filter runs.
		this.allDocumentos = documentos;
		this.activity = activity;
	}
	
	@Override
	public int getCount() {
		// Counts the filtered rows so positions stay within visibleDocumentos.
		return visibleDocumentos.size();
	}
	
	@Override
	public Filter getFilter() {
		if(filter == null)
			filter = new DocumentoFilter();
		return filter;
	}
	
	private class DocumentoFilter extends Filter {

		@Override
		protected void publishResults(CharSequence charSequence, FilterResults results) {
			// Copies the result because, with an empty constraint, results.values is allDocumentos
			// itself.
			visibleDocumentos = new ArrayList<Documento>((ArrayList<Documento>) results.values);
			// Reattach the adapter so the list redraws with the filtered items
			ListView listView = (ListView) activity.findViewById(R.id.tl_listado);
			// Setting null and then the adapter again forces the list view to rebuild every row
			// from the new visibleDocumentos.
			listView.setAdapter(null);
			listView.setAdapter(listAdapter);
			}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			ArrayList<Documento> filteredResults = new ArrayList<Documento>();
			FilterResults results = new FilterResults();

			// A null or empty constraint restores every document. Otherwise the test is a
			// case-insensitive substring match on toString, so "fac" keeps a document whose
			// toString is "Factura 12".
			if(constraint != null && constraint.toString().length() > 0) {
				for(Documento documento : allDocumentos) {
					if(documento.toString().toLowerCase().contains(constraint.toString().toLowerCase())) {
						filteredResults.add(documento);
					}
				}
				results.values = filteredResults;
				results.count = filteredResults.size();
			} else {
				results.values = allDocumentos;
				results.count = allDocumentos != null ? allDocumentos.size() : 0;
			}

			return results;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){

		View rowView = convertView;
		
		// Inflated without a parent, so the layout parameters on the XML root are not applied to
		// the row.
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(layoutResource, null);
		}
		
		// Position indexes visibleDocumentos, matching getCount.
		final Documento documento = visibleDocumentos.get(position);
		if(documento != null) {
			TextView texto = (TextView)rowView.findViewById(R.id.textoNombre);
			TextView titulo1TV = (TextView)rowView.findViewById(R.id.textoTitulo1);
			TextView titulo2TV = (TextView)rowView.findViewById(R.id.textoTitulo2);
			TextView estadoTV = (TextView)rowView.findViewById(R.id.textoEstado);
			ImageView imagenEstado = (ImageView)rowView.findViewById(R.id.imagen_estado);
			
			// Each view is null-checked, so the adapter can serve row layouts that lack some of
			// these views.
			if (texto != null) {
				texto.setText(documento.getFileDisplayName());
			}
			
			if (titulo1TV != null) {
				// getTitulo1 must not return null here; an empty title shows the placeholder
				// instead.
				titulo1TV.setText(!documento.getTitulo1().equals("") ? documento.getTitulo1() : placeholder );
			}
			if (titulo2TV != null) {
				titulo2TV.setText(!documento.getTitulo2().equals("") ? documento.getTitulo2() : placeholder );
			}
			
			if (estadoTV != null) {
				setEstadoText(estadoTV, documento);
			}
			
			if (imagenEstado != null) {
				setIconState(imagenEstado, estadoTV, documento);
			}
		}
		
		// The listener is reset on every bind so a recycled row opens the document it now shows,
		// found by its integer id.
		rowView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openDocumento(documento.getIdInt());
			}
		});
		
		return rowView;
	}
	
	/**
	 * Picks the status icon from four combinations of downloaded and pending or signed, checked in
	 * order; both signed cases share one icon. The pending icon is the starting value, so a
	 * document matching none of them, or an exception while checking, still gets that icon. The
	 * method also makes the icon and the status text visible.
	 */
	private ImageView setIconState(ImageView imagenEstado, TextView estadoTV, Documento documento) {
		GeneralData generalData = GeneralData.getGeneralDataFromBD(getContext());
		Drawable icono = context.getResources().getDrawable(R.drawable.pendiente);
		try {
			imagenEstado.setVisibility(View.VISIBLE);
			if (estadoTV != null) estadoTV.setVisibility(View.VISIBLE);
			
			if(documento.isNotDownloadedAndPendiente(generalData)) {
				icono = context.getResources().getDrawable(R.drawable.pendiente);
			} else if(documento.isDownloadedAndPendiente(generalData)) {
				icono = context.getResources().getDrawable(R.drawable.descargado);
			} else if(documento.isNotDownloadedAndFirmado(generalData)) {
				icono =  context.getResources().getDrawable(R.drawable.firmado);
			} else if(documento.isDownloadedAndFirmado(generalData)) {
				icono = context.getResources().getDrawable(R.drawable.firmado);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		imagenEstado.setImageDrawable(icono);
		return imagenEstado;
	}
	
	/**
	 * Sets the status text from the same four combinations as setIconState; if none matches, the
	 * text is left unchanged.
	 */
	private TextView setEstadoText(TextView estadoTV, Documento documento) {
		GeneralData generalData = GeneralData.getGeneralDataFromBD(getContext());
		
		if(documento.isNotDownloadedAndPendiente(generalData)) {
			estadoTV.setText(getContext().getString(R.string.listado_estado_pendiente));
		} else if(documento.isDownloadedAndPendiente(generalData)) {
			estadoTV.setText(getContext().getString(R.string.listado_estado_descargado));
		} else if(documento.isNotDownloadedAndFirmado(generalData)) {
			estadoTV.setText(R.string.listado_estado_firmado);
		} else if(documento.isDownloadedAndFirmado(generalData)) {
			estadoTV.setText(R.string.listado_estado_firmado_descargado);
		}
		return estadoTV;
	}
	
	/**
	 * Looks the document up by id in the full list read from DocumentoDb, not in the adapter's
	 * lists. It stores the document in AppState.selectedDocumento before either launch call, since
	 * those calls receive only the activity. A downloaded document is decrypted and any other is
	 * downloaded.
	 */
	public void openDocumento(int fileId){
		AppState.selectedDocumento = Documento.getDocumentoById(DocumentoDb.getAllDocumentos(getContext()),fileId);
		GeneralData generalData = GeneralData.getGeneralDataFromBD(context);
		
		if(AppState.selectedDocumento.getIsDownloaded(generalData)) {
			ListadoActions.launchDecryptDocumento((Activity_Listado)(activity));
		} else {
			ListadoActions.launchDescargaDocumento((Activity_Listado)(activity));
		}
	}
}
