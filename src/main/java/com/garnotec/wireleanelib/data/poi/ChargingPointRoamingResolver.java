package com.garnotec.wireleanelib.data.poi;

/**
 * Roaming is judged against the user's charge point provider; which provider that is,
 * implementations decide.
 */
public interface ChargingPointRoamingResolver {

	/**
	 * Checks whether the charging point belongs to a provider different than the users charge point provider.
	 *
	 * @param Point the charge point to check
	 * @return true if the charge point does not belong to the provider of the users charge point
	 */
	boolean isRoamingPoint(WirelaneChargingPoint Point);


	/**
	 * Checks and classifies a list of cpo IDs.
	 *
	 * @param cpoList the cpo IDs to classify
	 * @return the roaming classification of the list
	 */
	CpoListRoamingClassification classifyCpoList(String[] cpoList);
}
