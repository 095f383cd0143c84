package com.velmelix.ide;

/**
 * Responds to a change of AMPL working directory.
 *
 */
public interface IWorkingDirListener {

	/**
	 * AMPLService stores newDir as the working-directory preference.
	 */
	void workingDirChanged(String newDir);
	
}
