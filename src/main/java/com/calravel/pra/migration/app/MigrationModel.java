package com.calravel.pra.migration.app;

import com.calravel.R;
import com.calravel.commons.android.app.Res;
import com.calravel.pra.migration.Migration;

/**
 * The application to move to comes from the build's resources; an empty value means none.
 */
public class MigrationModel implements Migration.Model {

    @Override
    public String getNewApplicationId() {
        return Res.str(R.string.migration__new_application_id);
    }
}
