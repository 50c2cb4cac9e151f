package y.base;

/**
 * A data provider that also accepts data.
 */
public interface DataMap extends DataProvider, DataAcceptor {
}
