/*
 * Represents a logged symptom paired with an intensity state. It is built either from an
 * "id:state" string, with name and image looked up from Symptoms by id, or from explicit values,
 * as getCopy does.
 */
package com.solberix.tracker.container;

public class SavedSymptom extends Symptoms{

    /**
     * States are stored and compared as these strings, not as numbers.
     */
    public static final String LIGHT_STATE = "0";
    public static final String MEDIUM_STATE = "1";
    public static final String HEAVY_STATE = "2";
    public static final String NO_STATE = "-1";

    private final String idString;
    private String state;

    public static SavedSymptom buildSavedSymptom(String symptomIdAndState){
        String[] separateSymptomAndState = symptomIdAndState.split(":");
        // Splitting "12:2" gives id "12" and state "2". Input that does not split into exactly two
        // parts returns null, such as "12", "12:2:1", or "12:" whose empty tail split drops.
        if(separateSymptomAndState.length == 2) {
            return new SavedSymptom(separateSymptomAndState);
        } else {
            return null;
        }
    }

    private SavedSymptom(final String[] separateSymptomAndState){
        this.idString = separateSymptomAndState[0];
        this.state = separateSymptomAndState[1];
        this.name = Symptoms.getSymptomNameById(idString);
        this.imageName = Symptoms.getSymptomImageNameById(idString);
        // The looked-up image name is lowercased, while the public constructor keeps its image
        // name as given.
        this.imageName = this.imageName.toLowerCase();
    }

    public SavedSymptom(final String dataIdString, final String dataName,
                         final String dataState, final String dataImageName){
        this.idString = dataIdString;
        this.name = dataName;
        this.state = dataState;
        this.imageName = dataImageName;
    }

    public void setState(final String state) {
        this.state = state;
    }

    public String getIdString() {
        return idString;
    }

    public String getState() {
        return state;
    }

    public SavedSymptom getCopy(){
        return new SavedSymptom(this.idString, this.name, this.state, this.imageName);
    }
}
