/*
 * Breaks a location path into consecutive object/association/object join parts, each wrapped in a
 * join clause element with the given join operator type. split appends the parts to the list
 * passed in, creating one if it is null, and registers every part's from location in the query
 * mapper store. It records in the extended flag whether the path had an odd length and so was
 * split; callers read the flag after split.
 */
package com.dravivo.connectionbus.retrieve.newquery.mapping;

import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.Location;

import java.util.ArrayList;
import java.util.List;

public class JoinSplitter {

    private IQueryMapperStore queryMapperStore;
    private Location location;
    private JoinOperator.JoinOperatorType joinOperatorType;
    private List<JoinClauseElement> splittedJoinClauseElement;
    private boolean extended;

    public JoinSplitter(IQueryMapperStore queryMapperStore, JoinOperator.JoinOperatorType joinOperatorType, Location location, List<JoinClauseElement> splittedJoinClauseElements) {
        this.queryMapperStore = queryMapperStore;
        this.joinOperatorType = joinOperatorType;
        this.location = location;
        this.splittedJoinClauseElement = splittedJoinClauseElements;
    }

    public List<JoinClauseElement> split() {
        int size = location.size();
        // An even-length path cannot be cut into object/association/object triples, so nothing is
        // added and the list comes back as passed in, possibly null.
        if (!(size % 2 == 1)) {
            setExtended(false);
        } else {
            // each step joins object/association/object as one join part
            for (int i = 0; i != size - 1; i += 2) {
                String referenceSetName = location.get(i);
                String className = location.get(i + 2);
                StringBuilder sb = new StringBuilder();
                sb.append(referenceSetName);
                sb.append('/');
                // i + 2 / 2 evaluates to i + 1, the middle association element.
                sb.append(location.get(i + 2 / 2));
                sb.append('/');
                sb.append(className);
                JoinClauseElement joinClauseElement = new JoinClauseElement(this.joinOperatorType);
                FromLocation fromLocation = new FromLocation(sb.toString());
                joinClauseElement.setFromLocation(fromLocation);
                if (this.splittedJoinClauseElement == null)
                    this.splittedJoinClauseElement = new ArrayList<JoinClauseElement>();
                this.splittedJoinClauseElement.add(joinClauseElement);
                this.queryMapperStore.putJoinPartFromLocation(fromLocation.getUniqueName(), fromLocation);
            }
            setExtended(true);
        }
        return this.splittedJoinClauseElement;
    }

    public boolean isExtended() {
        return extended;
    }

    private void setExtended(boolean extended) {
        this.extended = extended;
    }
}
