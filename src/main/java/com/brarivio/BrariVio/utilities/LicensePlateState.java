package com.brarivio.BrariVio.utilities;

/**
 * License plate state (a US state or DC), shown in the plate state picker.
 *
 */
public class LicensePlateState {

    /**
     * Both values are set once and never validated. The code length is not checked.
     */
    private String stateCode;
    private String stateName;


    /**
     * Constructor. Initialize a license plate state.
     * @param stateCode Two-letter state code, sent to the server as the plate state.
     * @param stateName Full state name, shown as the picker label.
     */
    public LicensePlateState(String stateCode, String stateName) {
        this.stateCode = stateCode;
        this.stateName = stateName;
    }


    public String getStateCode() {
        return stateCode;
    }


    public String getStateName() {
        return stateName;
    }
}
