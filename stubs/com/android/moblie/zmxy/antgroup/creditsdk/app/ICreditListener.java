// Stand-in for com.android.moblie.zmxy.antgroup.creditsdk.app.ICreditListener (credit authorisation SDK): result callback.
package com.android.moblie.zmxy.antgroup.creditsdk.app;

import android.os.Bundle;

public interface ICreditListener {
    void onComplete(Bundle bundle);

    void onError(Bundle bundle);

    void onCancel();
}
