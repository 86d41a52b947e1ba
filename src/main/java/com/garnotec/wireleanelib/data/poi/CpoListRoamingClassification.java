package com.garnotec.wireleanelib.data.poi;

/**
 * Result of ChargingPointRoamingResolver.classifyCpoList for a whole list of cpo IDs.
 */
public enum CpoListRoamingClassification {
	/** Classification can't be made */
	UNDEFINED,
	/** all cpo points belong to users cpo*/
	NON_ROAMING,
	/** all cpo points do not belong to users cpo */
	ROAMING,
	/** At least one charge point uses a different cpo than the user's cpo */
	MIXED
}
