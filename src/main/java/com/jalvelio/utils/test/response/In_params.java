/*
 * Holds four float balances that read 0.0f until set. It matches params.In_params field for field
 * but is a distinct type, so a change to one class does not carry over to the other.
 */
package com.jalvelio.utils.test.response;

public class In_params {    
    private float vodabucks_balance;
    private float voice_balance;
        private float airtime_balance;
    private float data_balance;
        
        /**
         * Each getter returns the stored float unchanged, whatever its setter was given.
         */
        public float getVodabucks_balance () { return vodabucks_balance ; }
    public float getVoice_balance () { return voice_balance ; }
    public float getAirtime_balance() { return airtime_balance; }
    public float getData_balance () { return data_balance ; }
    
    
    public void setVodabucks_balance (float vodabucks_balance ) { this.vodabucks_balance  = vodabucks_balance; }
    public void setVoice_balance (float voice_balance ) { this.voice_balance  = voice_balance; }
    public void setAirtime_balance(float airtime_balance) { this.airtime_balance = airtime_balance;}
    public void setData_balance (float data_balance ) { this.data_balance  = data_balance; }
    
}
