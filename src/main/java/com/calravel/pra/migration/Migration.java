package com.calravel.pra.migration;

/**
 * Contract of the prompt that asks the user to move to a new application.
 */
public interface Migration {

    interface View {
        void showMigrationPrompt(String newApplicationId);
    }

    interface Presenter {
        void checkMigration();
    }

    interface Model {
        /**
         * Null or empty when there is no application to move to.
         */
        String getNewApplicationId();
    }
}
