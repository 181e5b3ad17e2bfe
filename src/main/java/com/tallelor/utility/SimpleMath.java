/*
 * Returns the mode of an integer list, counting each value in a HashMap while tracking the top
 * count, then keeping every value that reaches it.
 */
package com.tallelor.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleMath {

    public static List<Integer> mode(List<Integer> values) {

        List<Integer> result = new ArrayList<Integer>();
        Map<Integer, Integer> frequencies = new HashMap<Integer, Integer>();
        
        int max = -1;
        for (int v : values) {
            int curFreq = frequencies.containsKey(v) ? frequencies.get(v) : 0;
            frequencies.put(v, ++curFreq);
            if (curFreq > max) {
                max = curFreq;
            }
        }

        // Ties are all kept, in HashMap order: [1,2,2,3,3] gives 2 and 3. An empty list leaves max
        // at -1 and returns an empty list.
        for (Map.Entry<Integer, Integer> e : frequencies.entrySet()) {
            if (e.getValue() == max) {
                result.add(e.getKey());
            }
        }
        return result;
    }

}
