/*
 * Static helpers around Torque Criteria: copying one Criteria into another, adding order-by
 * columns from codes or from an order string parsed by OrderByQuery, adding like, equal, less-than
 * and greater-than conditions, and starting and stopping Torque. The and-style helpers attach a
 * criterion to the Criteria passed in and skip null or empty values. The or-style helpers build a
 * standalone Criterion chain that the caller grows across calls and must add itself. Each private
 * build method creates its criterion through getNewCriterion and sets its case handling.
 */
package net.obtaria.torque;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.torque.Torque;
import org.apache.torque.TorqueException;
import org.apache.torque.util.Criteria;
import org.apache.torque.util.Criteria.Criterion;
import org.apache.torque.util.UniqueList;

public class TorqueUtils {
  private static Logger logger = Logger.getLogger("net.obtaria.torque.TorqueUtils");
  /**
   * Order codes read by addOrderBy. The order-string form parses them as the value after each
   * column, e.g. "NOMBRE:1".
   */
  public static final int ASC_ORDER = 1;
  public static final int DESC_ORDER = -1;
  private static final String LIKE_WILDCARD = "%";
  private static final String DISTINCT = "DISTINCT";

  public static Criteria mergeCriterias(Criteria stem, Criteria criteria_2merge) {
    return mergeCriterias(stem, criteria_2merge, true);
  }

  /**
   * Copies joins, criterions, a DISTINCT modifier and, if asked, the ordering from criteria_2merge
   * into stem, then returns stem itself, changed. Anything else set on criteria_2merge is not
   * carried over.
   */
  public static Criteria mergeCriterias(Criteria stem, Criteria criteria_2merge, boolean includeOrderByColumns) {
    List joinLeft = criteria_2merge.getJoinL(); //Foo.bar
    List joinRight = criteria_2merge.getJoinR(); //Zorro.bar
    /*
     * the joins
     */
    if (joinLeft != null && joinRight != null && !joinLeft.isEmpty()) {
      // The left and right join lists are walked in step, pairing entry i of each, so the right
      // list needs at least as many entries as the left.
      Iterator leftIt = joinLeft.iterator();
      Iterator rightIt = joinRight.iterator();
      while (leftIt.hasNext()) {
        stem.addJoin(leftIt.next().toString(), rightIt.next().toString());
      }
    }
    /*
     * para los criterion de los campos
     */
    Enumeration e = criteria_2merge.elements();
    while (e.hasMoreElements()) {
      stem.add((Criterion) e.nextElement());
    }
    /*
     * select modifier
     * si se utiliza el distinct, se arrastra
     */
    Iterator modifIt = criteria_2merge.getSelectModifiers().iterator();
    while (modifIt.hasNext()) {
      String modifier = (String) modifIt.next();
      // Only a modifier that starts with DISTINCT after trimming is carried over, as setDistinct;
      // other select modifiers are dropped.
      if (modifier.trim().startsWith(DISTINCT)) {
        stem.setDistinct();
      }
    }
    /*
     * ordenar
     */
    if (includeOrderByColumns) {
      Iterator r = criteria_2merge.getOrderByColumns().iterator();
      String suffixedColumnName = null;
      while (r.hasNext()) {
        suffixedColumnName = r.next().toString();
        // Order columns come back with their direction as a suffix: "NOMBRE ASC" loses 4
        // characters to give "NOMBRE", and "FECHA DESC" loses 5. A column with neither suffix is
        // not copied.
        if (suffixedColumnName.endsWith(" ASC")) {
          stem.addAscendingOrderByColumn(suffixedColumnName.substring(0, suffixedColumnName.length() - 4)); //elimina el sufijo ASC agregado por el core mas 1 espacio
        } else if (suffixedColumnName.endsWith(" DESC")) {
          stem.addDescendingOrderByColumn(suffixedColumnName.substring(0, suffixedColumnName.length() - 5)); //elimina el sufijo DESC agregado por el core mas 1 espacio
        }
      }
    }
    return stem;
  }

  /**
   * Copies into a new, empty Criteria, so the result holds only what mergeCriterias carries.
   */
  public static Criteria fashionClone(Criteria criteria) {
    return mergeCriterias(new Criteria(), criteria);
  }

  public static Criteria fashionClone(Criteria criteria, boolean includeOrderByColumns) {
    return mergeCriterias(new Criteria(), criteria, includeOrderByColumns);
  }

  /**
   * A null or empty column, or an order other than ASC_ORDER or DESC_ORDER, leaves the Criteria as
   * it was.
   */
  public final static Criteria addOrderBy(Criteria currentCriteria, String column, int order) {
    if (column != null && column.length() > 0) {
      if (order == TorqueUtils.ASC_ORDER) {
        currentCriteria.addAscendingOrderByColumn(column);
      } else if (order == TorqueUtils.DESC_ORDER) {
        currentCriteria.addDescendingOrderByColumn(column);
      }
    }
    return currentCriteria;
  }

  public final static Criteria addAscendingOrder(Criteria currentCriteria, String column) {
    return addOrderBy(currentCriteria, column, ASC_ORDER);
  }

  public final static Criteria addDescendingOrder(Criteria currentCriteria, String column) {
    return addOrderBy(currentCriteria, column, DESC_ORDER);
  }

  /**
   * There is no null or empty check here: the value is added as given with EQUAL, and ignoreCase
   * is not set.
   */
  public final static void addEqualCriteria(Criteria currentCriteria, String columnName, String value) {
    currentCriteria.add(columnName, (Object) value, Criteria.EQUAL);
  }

  public final static void addLikeCriteria(Criteria currentCriteria, String columnName, String value) {
    addLikeCriteria(currentCriteria, columnName, value, true);
  }

  /**
   * The value is wrapped in LIKE_WILDCARD on both sides, so "ana" becomes "%ana%" and matches any
   * text containing it. The overloads without ignoreCase pass true.
   */
  public final static void addLikeCriteria(Criteria currentCriteria, String columnName,
          String value, boolean ignoreCase) {
    if (value != null && value.length() > 0) {
      currentCriteria.and(buildLikeCriterion(currentCriteria, columnName, value, ignoreCase));
    }
  }

  public final static void addAndEqualCriteria(Criteria currentCriteria, String columnName, String value) {
    addAndEqualCriteria(currentCriteria, columnName, value, true);
  }

  public final static void addAndEqualCriteria(Criteria currentCriteria, String columnName,
          String value, boolean ignoreCase) {
    if (value != null && value.length() > 0) {
      currentCriteria.and(buildEqualCriterion(currentCriteria, columnName, value, ignoreCase));
    }
  }

  public final static void addAndLessCriteria(Criteria currentCriteria, String columnName, String value) {
    addAndLessCriteria(currentCriteria, columnName, value, true);
  }

  public final static void addAndLessCriteria(Criteria currentCriteria, String columnName,
          String value, boolean ignoreCase) {
    if (value != null && value.length() > 0) {
      currentCriteria.and(buildLessCriterion(currentCriteria, columnName, value, ignoreCase));
    }
  }

  public final static void addAndGreaterCriteria(Criteria currentCriteria, String columnName, String value) {
    addAndGreaterCriteria(currentCriteria, columnName, value, true);
  }

  public final static void addAndGreaterCriteria(Criteria currentCriteria, String columnName,
          String value, boolean ignoreCase) {
    if (value != null && value.length() > 0) {
      currentCriteria.and(buildGreaterCriterion(currentCriteria, columnName, value, ignoreCase));
    }
  }

  /**
   * Builds an OR chain across calls: pass null first to get a new criterion, then pass it back,
   * and each later value is ORed onto that same object, which is returned. A null or empty value
   * returns the argument unchanged, possibly null. The criterion is made on a throwaway Criteria,
   * so it belongs to no query until the caller adds it to one.
   */
  public final static Criterion addOrLikeCriteria(Criterion criterion,
          String columnName, String value, boolean ignoreCase) {
    if (value != null && value.length() > 0) {
      if (criterion == null) {
        criterion = buildLikeCriterion(new Criteria(), columnName, value, ignoreCase);
      } else {
        criterion.or(buildLikeCriterion(new Criteria(), columnName, value, ignoreCase));
      }
    }
    return criterion;
  }

  /**
   * currentCriteria only serves as the factory for the criterion; nothing is added to it here.
   */
  private final static Criterion buildLikeCriterion(Criteria currentCriteria, String columnName,
          String value, boolean ignoreCase) {
    Criterion c = currentCriteria.getNewCriterion(columnName, LIKE_WILDCARD + value + LIKE_WILDCARD, Criteria.LIKE);
    c.setIgnoreCase(ignoreCase);
    return c;
  }

  public final static Criterion addOrEqualCriteria(Criterion criterion,
          String columnName, String value, boolean ignoreCase) {
    if (value != null && value.length() > 0) {
      if (criterion == null) {
        criterion = buildEqualCriterion(new Criteria(), columnName, value, ignoreCase);
      } else {
        criterion.or(buildEqualCriterion(new Criteria(), columnName, value, ignoreCase));
      }
    }
    return criterion;
  }

  private final static Criterion buildEqualCriterion(Criteria currentCriteria, String columnName,
          String value, boolean ignoreCase) {
    Criterion c = currentCriteria.getNewCriterion(columnName, value, Criteria.EQUAL);
    c.setIgnoreCase(ignoreCase);
    return c;
  }

  /**
   * Uses the same chaining as addOrLikeCriteria, but with LESS_THAN, and the value is used as
   * given, without wildcards.
   */
  public final static Criterion addOrLessCriteria(Criterion criterion, String columnName,
          String value, boolean ignoreCase) {
    if (value != null && value.length() > 0) {
      if (criterion == null) {
        criterion = buildLessCriterion(new Criteria(), columnName, value, ignoreCase);
      } else {
        criterion.or(buildLessCriterion(new Criteria(), columnName, value, ignoreCase));
      }
    }
    return criterion;
  }

  private final static Criterion buildLessCriterion(Criteria currentCriteria, String columnName,
          String value, boolean ignoreCase) {
    Criterion c = currentCriteria.getNewCriterion(columnName, value, Criteria.LESS_THAN);
    c.setIgnoreCase(ignoreCase);
    return c;
  }

  public final static Criterion addOrGreaterCriteria(Criterion criterion, String columnName,
          String value, boolean ignoreCase) {
    if (value != null && value.length() > 0) {
      if (criterion == null) {
        criterion = buildGreaterCriterion(new Criteria(), columnName, value, ignoreCase);
      } else {
        criterion.or(buildGreaterCriterion(new Criteria(), columnName, value, ignoreCase));
      }
    }
    return criterion;
  }

  private final static Criterion buildGreaterCriterion(Criteria currentCriteria, String columnName,
          String value, boolean ignoreCase) {
    Criterion c = currentCriteria.getNewCriterion(columnName, value, Criteria.GREATER_THAN);
    c.setIgnoreCase(ignoreCase);
    return c;
  }

  /**
   * Trace for "NOMBRE:1.and.FECHA:-1": OrderByQuery puts both entries into its and list in that
   * order, each split at ":" into column and value, so NOMBRE is added ascending and FECHA
   * descending. A value that is not an integer makes parseInt throw NumberFormatException, and
   * integers other than 1 and -1 add nothing.
   */
  public final static Criteria addOrderBy(Criteria currentCriteria, String orderQuery) {
    OrderByQuery orderByQuery = new OrderByQuery(orderQuery);
    UniqueList u = orderByQuery.getAndUniqueList();
    BaseQuery.SingleQuery[] sq = new BaseQuery.SingleQuery[u.size()];
    for (int i = 0; i < u.size(); i++) {
      sq[i] = (BaseQuery.SingleQuery) u.get(i);
      addOrderBy(currentCriteria, sq[i].getCampo(), Integer.parseInt(sq[i].getValor()));
    }
    return currentCriteria;
  }

  /**
   * Null or empty bounds are skipped. The from bound adds column >= dateFrom. The to bound is
   * ANDed onto any criterion already stored for the field, so with both bounds the column gets one
   * range condition, while alone it adds column <= dateTo.
   */
  public final static void addDateCriteria(Criteria criteria, String fieldName, String dateFrom, String dateTo) {
    if (dateFrom != null && !dateFrom.equals("")) {
      criteria.add(fieldName, (Object) dateFrom, Criteria.GREATER_EQUAL);
    }
    if (dateTo != null && !dateTo.equals("")) {
      if (criteria.containsKey(fieldName)) {
        criteria.getCriterion(fieldName).and(criteria.getNewCriterion(fieldName, dateTo, Criteria.LESS_EQUAL));
      } else {
        criteria.add(fieldName, (Object) dateTo, Criteria.LESS_EQUAL);
      }
    }
  }

  /**
   * Loads Torque settings from the stream and initializes Torque; the stream is not closed here.
   * Failures are logged and not rethrown, so the method returns normally either way. On a
   * TorqueException, Torque is shut down before the message is logged.
   */
  public static void startTorque(InputStream defaultPropertiesStream) {
    PropertiesConfiguration conf = new PropertiesConfiguration();
    try {
      conf.load(defaultPropertiesStream);
      Torque.init(conf);
    } catch (TorqueException e) {
      logger.severe("error en el arranque del motor del torque, se fuerza su apagado");
      Torque.shutdown();
      logger.severe("traza: "+e.getMessage());
    } catch (ConfigurationException cex) {
      logger.severe("no se ha podido cargar el archivo de configuracion del torque");
      logger.severe(cex.getMessage());
    }
  }

  /**
   * Any exception from shutdown is logged and swallowed, so this returns normally either way.
   */
  public static void stopTorque() {
    try {
      logger.finest("parando el motor del torque");
      Torque.shutdown();
      logger.info("el motor del torque parado satisfactoriamente");
    } catch (Exception e) {
      logger.severe("error al apagar el motor del torque: ");
      logger.severe("traza: "+e.getMessage());
    }
  }
}
