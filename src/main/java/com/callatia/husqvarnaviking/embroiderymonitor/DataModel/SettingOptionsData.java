/*
 * Immutable description of one settings row: its category, option label, navigation type and
 * whether the category should be shown. Every field is final and set once in the constructor.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.DataModel;

import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;

public class SettingOptionsData {

    private final Constants.SettingsCategory categoryName;
    private final String optionName;
    private final Constants.SettingsNavigationType navigationType;
    private final boolean shouldShowCategory;

    public SettingOptionsData(Constants.SettingsCategory categoryName, String optionName, Constants.SettingsNavigationType navigationType, boolean shouldShowCategory) {

        this.categoryName = categoryName;
        this.optionName = optionName;
        this.navigationType = navigationType;
        this.shouldShowCategory = shouldShowCategory;
    }

    public String getCategoryName() {
        // Returns the category's toString text rather than the enum itself; a null category throws
        // here.
        return categoryName.toString();
    }

    public String getOptionName() {
        return optionName;
    }

    public Constants.SettingsNavigationType getNavigationType() {
        return this.navigationType;
    }

    public boolean shouldShowCategory() {
        return this.shouldShowCategory;
    }
}
