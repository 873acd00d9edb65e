/*
 * Shows one row per pending signature, labelled with its own literal text or, when that is empty,
 * with the text of the matching signature type in the document type.
 */
package com.mobile.biosign.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mobile.biosign.R;
import com.mobile.biosign.data.FirmaPendiente;
import com.mobile.biosign.data.TipoDocumento;

import java.util.ArrayList;

public class FirmaPendienteAdapter extends ArrayAdapter<FirmaPendiente> {

	private ArrayList<FirmaPendiente> items = new ArrayList<FirmaPendiente>();
	private final Context context;
	private final int layoutResource;
	private final Activity activity;
	private TipoDocumento tipoDocumento;
	
	public FirmaPendienteAdapter(Context context, int layoutResource, Activity activity, ArrayList<FirmaPendiente> items, TipoDocumento tipoDocumento) {
		super(context, layoutResource, items);
		this.context = context;
		this.items = items;
		this.tipoDocumento = tipoDocumento;
		this.layoutResource = layoutResource;
		this.activity = activity;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		
		if(rowView == null)
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(layoutResource, parent, false);
		}  
		
		// Unlike the filterable adapters, rows come straight from the list given to the
		// constructor.
		final FirmaPendiente firmaPendiente = items.get(position);
		if(firmaPendiente != null) {
			try {
				TextView texto = (TextView)rowView.findViewById(R.id.textoNombre);
				String literalFirma = firmaPendiente.getLiteralFirma();
				// The fallback uses getOrden as a 1-based index into tipoDocumento.getTiposFirma,
				// so orden 1 reads entry 0. An orden outside the list throws, and the catch below
				// only prints the trace, leaving the row's text unchanged.
				if(literalFirma != null && !literalFirma.equals("")) {
					texto.setText(literalFirma);
				} else {
					texto.setText(tipoDocumento.getTiposFirma().get(firmaPendiente.getOrden()-1).getTexto());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return rowView;
	}
}
