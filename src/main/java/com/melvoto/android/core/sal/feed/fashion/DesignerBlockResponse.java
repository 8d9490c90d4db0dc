/*
 * Fixes the paginated response's item type to Designer and has no fields of its own.
 */
package com.melvoto.android.core.sal.feed.fashion;

import com.melvoto.android.core.sal.GenericPaginatedServiceResponse;

/**
 * A page of designers.
 */
public class DesignerBlockResponse extends GenericPaginatedServiceResponse<Designer> {

	public DesignerBlockResponse() {
		super();
	}
}
