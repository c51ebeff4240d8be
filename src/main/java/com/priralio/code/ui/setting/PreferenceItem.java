package com.priralio.code.ui.setting;

import lombok.Data;

/**
 * One row of the preference page: an sp_config key, its title and its int value.
 */
@Data
public class PreferenceItem {

    private String key;

    private String title;

    private int value;
}
