/*
 * Builds the list of selectable acceptance times, as strings, from the minimum up to the maximum,
 * stepping by the small step below the threshold and by the large step from it on.
 */
package com.calbeza.eurotaxi;

import java.util.ArrayList;

class AcceptanceTimeGenerator {

    AcceptanceTimeSettings options;

    ArrayList<String> generateTimes(){
        ArrayList<String> result = new ArrayList<>();
        // Small steps up to the threshold, large steps after it
        for(int next = options.getMinTime(); next <= options.getMaxTime();){
            result.add(next + "");
            if(next < options.getStepThreshold()){
                next += options.getSmallStep();
            } else {
                next += options.getLargeStep();
            }
        }

        return result;
    }

}
