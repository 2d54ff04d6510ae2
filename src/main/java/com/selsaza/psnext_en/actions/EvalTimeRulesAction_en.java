/*
 * English text for two keys; the leading underscore in _Evaluate_Time_Rules is part of the key and
 * must be matched exactly.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.EvalTimeRulesAction.
 */
public class EvalTimeRulesAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Evaluate_time_rules", "Evaluate time rules" },
        { "_Evaluate_Time_Rules", "Evaluate Time Rules" },
    };
}
