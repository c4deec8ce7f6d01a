/*
 * Turns one Map.Entry into a two-element list expression holding the entry's key and then its
 * value, each converted from its Java object by JavaMapper.
 */
package calrira.java;

import calrira.expr.BasicListExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.ExpressionFactory;
import calrira.expr.ListExpression;

import java.util.Map;

/**
 * An ExpressionFactory that creates a pair Expression (component size is 2)
 * out of a Map.Entry.
 *
 */
public class MapEntryFactory<K,V>
    implements ExpressionFactory<Map.Entry<K,V>,ListExpression>
{
    public ListExpression makeExpression(Map.Entry<K,V> entry,
                                         Environment env)
        throws EvaluationException
    {
        BasicListExpression list = new BasicListExpression(2);

        // The key goes in first, so it is child 0 and the value is child 1.
        list.appendChild(JavaMapper.map(entry.getKey()));
        list.appendChild(JavaMapper.map(entry.getValue()));

        return list;
    }
}
