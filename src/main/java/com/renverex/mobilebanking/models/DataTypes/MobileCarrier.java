package com.renverex.mobilebanking.models.DataTypes;

//used for getting list of available mobile carriers
public class MobileCarrier {
    /**
     * One selectable mobile carrier, as listed by the service.
     */
    public long carrierId;
    public String carrierName;
}
