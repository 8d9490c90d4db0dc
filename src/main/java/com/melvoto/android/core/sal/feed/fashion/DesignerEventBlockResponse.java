/*
 * Gives the generic paginated service response a concrete element type, DesignerEvent, adding no
 * members of its own.
 */
package com.melvoto.android.core.sal.feed.fashion;

import com.melvoto.android.core.sal.GenericPaginatedServiceResponse;

/**
 * A page of designer events.
 */
public class DesignerEventBlockResponse extends GenericPaginatedServiceResponse<DesignerEvent> {

	public DesignerEventBlockResponse() {
		super();
	}
}
