/*
 * Parses order strings such as "NOMBRE:1.and.FECHA:-1", registering only and, which is also the
 * default operator.
 */
package net.obtaria.torque;

import org.apache.torque.util.UniqueList;

public class OrderByQuery extends BaseQuery {

  static {
    setOperator(AND_OP, true);
    staticInit();
  }

  public OrderByQuery(String s) {
    super(s);
  }

  public UniqueList getAndUniqueList() {
    return ((UniqueList) lists.get(AND_OP));
  }
}
