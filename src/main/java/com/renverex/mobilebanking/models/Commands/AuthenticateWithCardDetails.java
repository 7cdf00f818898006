/*
 * Card-based login fields; objectType stays null until setObjectType is called.
 */
package com.renverex.mobilebanking.models.Commands;

public class AuthenticateWithCardDetails extends BaseCommand
{
    public String username;
    public String pan;
    public String expiration;
    public String cvv2;
}
