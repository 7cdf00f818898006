/*
 * Carries a security question's id and the answer given to it.
 */
package com.renverex.mobilebanking.models.DataTypes;

import java.io.Serializable;

public class YapPinResetResponse extends Base implements Serializable {
    public int questionId;
    public String answer;
}
