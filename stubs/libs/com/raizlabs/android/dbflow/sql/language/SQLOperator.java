// Stand-in for DBFlow 4 (com.raizlabs.android.dbflow), on android.database.sqlite: a condition of a
// WHERE clause; it writes its SQL with "?" for each value and adds the values, which are bound as
// parameters.
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public interface SQLOperator {
    void appendConditionToQuery(StringBuilder query, List<Object> args);
}
