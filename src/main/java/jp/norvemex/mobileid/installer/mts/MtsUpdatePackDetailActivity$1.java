package jp.norvemex.mobileid.installer.mts;

import android.view.View;

/**
 * Click listener holding its activity; onClick takes no action for any view.
 */
class MtsUpdatePackDetailActivity$1 implements View.OnClickListener
{

    final MtsUpdatePackDetailActivity activity;

    MtsUpdatePackDetailActivity$1(MtsUpdatePackDetailActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {

    }
}
