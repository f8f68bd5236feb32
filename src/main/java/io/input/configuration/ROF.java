/*
 * Stores the six tuning values for the ROF algorithm. Configuration.getParas returns them as a map
 * when algorithmName is "rof" or "ROF". Until their setters are called, the fields hold Java
 * defaults: 0 for the ints, 0.0 for epsilon and false for the flag.
 */
package io.input.configuration;

import java.util.HashMap;
import java.util.Map;

    public class ROF {
        
        private int reduceVehIter;
        private int intensity;
        private int maxStuck;
        private int maxPerturbs;
        private double epsilon;
        private boolean useRecordToRecord;

        public int getReduceVehIter() {
            return reduceVehIter;
        }

        public void setReduceVehIter(int reduceVehIter) {
            this.reduceVehIter = reduceVehIter;
        }

        public int getIntensity() {
            return intensity;
        }

        public void setIntensity(int intensity) {
            this.intensity = intensity;
        }

        public int getMaxStuck() {
            return maxStuck;
        }

        public void setMaxStuck(int maxStuck) {
            this.maxStuck = maxStuck;
        }

        public int getMaxPerturbs() {
            return maxPerturbs;
        }

        public void setMaxPerturbs(int maxPerturbs) {
            this.maxPerturbs = maxPerturbs;
        }

        public double getEpsilon() {
            return epsilon;
        }

        public void setEpsilon(double epsilon) {
            this.epsilon = epsilon;
        }

        public boolean isUseRecordToRecord() {
            return useRecordToRecord;
        }

        public void setUseRecordToRecord(boolean useRecordToRecord) {
            this.useRecordToRecord = useRecordToRecord;
        }
        
        /**
         * Returns a new map whose keys are exactly the field names. The values are boxed as
         * Integer for the four counts, Double for epsilon and Boolean for useRecordToRecord, so
         * consumers must cast to those types. Because a new map is built on each call, changes to
         * one result don't show up in later calls.
         */
        public Map<String, Object> getParas() {
            Map<String, Object> paras = new HashMap<>();
            paras.put("reduceVehIter", reduceVehIter);
            paras.put("intensity", intensity);
            paras.put("maxStuck", maxStuck);
            paras.put("maxPerturbs", maxPerturbs);
            paras.put("epsilon", epsilon);
            paras.put("useRecordToRecord", useRecordToRecord);
            
            return paras;
        }

    }
