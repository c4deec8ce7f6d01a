package calrira.expr;

/**
 * Factory to take a unit name and return a pair with the unit name and the value on a list.
 */
public class UnitNameToNameAndValueFactory implements ExpressionFactory<String, ListExpression> {

    /**
     * A shared instance of this factory.
     */
    public static final UnitNameToNameAndValueFactory INSTANCE = new UnitNameToNameAndValueFactory();

    @Override
    public ListExpression makeExpression(String value, Environment environment) {
        final BasicListExpression ret = new BasicListExpression(2);

        ret.appendChild(new BasicStringExpression(value));
        // The pair is [name, unit], with the unit looked up by that same name in the environment's
        // unit manager.
        ret.appendChild(BasicUnitExpression.construct(environment.getUnitManager().getUnit(value)));

        return ret;
    }
}
