package com.mobile.biosign.events;

import android.app.Activity;
import android.content.Intent;

import com.mobile.biosign.MasterActivity;

import java.util.ArrayList;

/**
 * Process-wide FIFO queues shared through static fields. The poll methods take entries from the
 * head, so requests come out in the order they were added.
 */
public class RequestQueue {
	private static ArrayList<DocumentRequest> incoming = new ArrayList<DocumentRequest>();
	private static ArrayList<DocumentRequest> outgoing = new ArrayList<DocumentRequest>();

	public static MasterActivity activity;
	public static boolean ready;

	
	/**
	 * Se puede extraer una request para procesarla, y es removida de la lista
	 * de pendientes.
	 */
	static public DocumentRequest pollIncoming() {
		DocumentRequest r = null;

		if (incoming != null) {
			if (incoming.size() > 0) {
				r = incoming.remove(0);
			}
		}

		return r;
	}

	/**
	 * If building the request throws, nothing is queued. If checkPendingRequests throws, for
	 * example while activity is still null, the request stays queued. Both exceptions are
	 * swallowed.
	 */
	public static void enqueueIntent(Intent intent, Activity caller) {
		try {
			DocumentRequest dr = new DocumentRequest(intent);
			incoming.add(dr);
			RequestQueue.activity.checkPendingRequests();
		} catch (Exception e) {
		}
	}

	
	
	static public void addOutgoing(DocumentRequest r) {
		outgoing.add(r);
	}

	
	
	/**
	 * Se puede sacar una request para procesarla
	 */
	static public DocumentRequest pollOutgoing() {
		DocumentRequest r = null;

		if (outgoing != null) {
			if (outgoing.size() > 0) {
				r = outgoing.remove(0);
			}
		}

		return r;
	}

	
	
	/**
	 * True while either queue holds at least one entry.
	 */
	static public boolean hasPending() {
		if (outgoing != null) {
			if (outgoing.size() > 0) {
				return true;
			}
		}

		if (incoming != null) {
			if (incoming.size() > 0) {
				return true;
			}
		}

		return false;
	}
}
