/*
 * Integer error codes shared across the app, with 0 meaning success.
 */
package com.melvoto.android.core.interfaces;

public interface AppError {
	public static final int Success = 0;
	public static final int Unknown = 1;
	public static final int InvalidInput = 2;
	public static final int NetworkError = 3;
	public static final int AirplaneModeEnabled = 4;
	public static final int UserAlreadyExists = 5;
	public static final int UserNotFound = 6;
	public static final int AuthenticationFailure = 7;
	public static final int UserNotLoggedIn = 8;
	public static final int InvalidLogin = 9;
	public static final int InvalidConfiguration = 10;
	public static final int NetworkAccessDenied = 11;
	
	public static final int ServerError = 12;
	public static final int AccountAlreadyLinked = 13;
	public static final int AccountNotLinked = 14;
	public static final int SocialLinkUsedByOtherAccount = 15;
	public static final int ServerDBError = 16;
	public static final int ServerSearchError = 17;
	/**
	 * Values are not contiguous: 18 through 22 are unassigned here, and RewardAlreadyRedeemed (27)
	 * is declared out of numeric order, so check new codes for collisions by value rather than by
	 * position.
	 */
	public static final int ObjectAlreadyExists = 23;
	public static final int InvalidPromoCode = 24;
	public static final int PromoCodeAlreadyUsed = 25;
	public static final int InvalidRewardId = 26;
	public static final int InvalidRewardVendorCode = 28;
	public static final int InsufficientPoints = 29;
	public static final int InvalidPhoneNumberFormat = 30;
	public static final int PropertyNotFound = 31;
	public static final int RewardAlreadyRedeemed = 27;
	
	/**
	 * These form a separate high range; NotImplemented (99996) is numerically below Unauthorized
	 * though declared after it.
	 */
	public static final int Unauthorized = 99997;
	public static final int UnexpectedServerError = 99998;
	public static final int UnknownServerError = 99999;

	public static final int NotImplemented = 99996;
	
	/**
	 * The 700 block is a third range, apart from both the low sequential codes and the 9999x
	 * codes.
	 */
	public static final int JSONParseError = 700;
	public static final int InsufficientMemoryError = 701;
	public static final int NoData = 702;
	public static final int HttpDependencyError = 703;
}
