// Stand-in for the vendor query framework's CaseExpression: CASE WHEN criteria THEN column ... END,
// used as a function argument.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class CaseExpression {
    private final String alias;
    private final List<Criteria> whens = new ArrayList<>();
    private final List<Column> thens = new ArrayList<>();

    public CaseExpression(String alias) {
        this.alias = alias;
    }

    public void addWhen(Criteria when, Column then) {
        whens.add(when);
        thens.add(then);
    }

    public String getAlias() {
        return alias;
    }

    public List<Criteria> getWhenCriteria() {
        return new ArrayList<>(whens);
    }

    public List<Column> getThenColumns() {
        return new ArrayList<>(thens);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("CASE");
        for (int i = 0; i < whens.size(); i++) {
            sb.append(" WHEN ").append(whens.get(i)).append(" THEN ").append(thens.get(i));
        }
        return sb.append(" END").toString();
    }
}
