/*
 * Gives the generic paginated service response a concrete element type, SportsTeam, adding no
 * members of its own.
 */
package com.melvoto.android.core.sal.feed.sports;

import com.melvoto.android.core.sal.GenericPaginatedServiceResponse;

/**
 * A page of sports teams.
 */
public class SportsTeamArrayResponse extends GenericPaginatedServiceResponse<SportsTeam> {

	public SportsTeamArrayResponse() {
		super();
	}
}
