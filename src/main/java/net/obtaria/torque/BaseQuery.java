/*
 * Parses a search string such as "A:1.or.B:-1.and.C:1" into one list of conditions per operator,
 * and splits each condition into field, sign and value. Subclasses register operators with
 * setOperator in a static block and then call staticInit, which compiles the two patterns from
 * them. Each instance then gets an empty list per operator, and setSearchQuery fills those lists
 * through parseQuery. The operators, the default operator and the patterns are static fields here,
 * so all subclasses share them.
 */
package net.obtaria.torque;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.torque.util.UniqueList;

public abstract class BaseQuery {

  private static Logger logger = Logger.getLogger("net.obtaria.torque.BaseQuery");
  protected String query = null;
  // delimitador de los campos: p.ej. variable_1.or.variable_2
  protected final static String OP_DELIMITER = "\\.";
  // delimitador por defecto
  protected final static String AND_OP = "and";
  protected final static String OR_OP = "or";

  /**
   * Operator names without dots. This stays null until the first setOperator call, so staticInit
   * and every constructor need at least one registration first.
   */
  private static ArrayList opers;
  private static String DEFAULT_OPERATOR;

  /**
   * Maps an operator name without dots, e.g. "or", to the UniqueList of SingleQuery conditions it
   * joins.
   */
  protected HashMap lists;

  /**
   * With and and or registered this is "(\.and\.|\.or\.)([^\.]+)": group 1 is the dotted operator
   * and group 2 is the following condition up to the next dot.
   */
  private static Pattern pattern;
  /**
   * Captures the text before the first dotted operator, which is the one condition that pattern
   * misses because no operator precedes it.
   */
  private static Pattern op_pattern;

  public BaseQuery() {
    init();
  }

  public BaseQuery(String s) {
    this();
    setSearchQuery(s);
  }

  protected static void staticInit() {
    // \.and\.|\.or\.
    String result = "";
    String[] ops = (String[]) opers.toArray(new String[0]);
    for (int i = 0; i < ops.length; i++) {
      result += OP_DELIMITER + ops[i] + OP_DELIMITER + "|"; // prefija y postfija con "."
    }
    // With opers [and, or] this turns "\.and\.|\.or\.|" into "\.and\.|\.or\.". An empty operator
    // list would give a length of -1 here and throw.
    result = result.substring(0, result.length() - 1); // quita el ultimo pipe
    logger.info("result --------->"+result);

    pattern = Pattern.compile("(" + result + ")([^" + OP_DELIMITER + "]+)"); // para obtener el valor de cada condicion (unique list)
    logger.finest("pattern regexp--------->(" + result + ")([^" + OP_DELIMITER + "]+)");
    op_pattern = Pattern.compile("([^\\.]+)(" + result + ")"); // para obtener el valor de la primera condicion
    logger.finest("op_pattern regexp------>([^\\.]+)(" + result + ")");
  }

  private void init() {
    lists = new HashMap();
    String[] ops = (String[]) opers.toArray(new String[0]);
    for (int i = 0; i < ops.length; i++) {
      lists.put(ops[i], new UniqueList());
      logger.finest("operador anadido: " + ops[i]);
    }
  }

  protected final static void setOperator(String operator) {
    setOperator(operator, false);
  }

  protected final static void setOperator(String operator, boolean isDefault) {
    if (opers == null) {
      opers = new ArrayList();
    }
    opers.add(operator);
    if (isDefault) {
      DEFAULT_OPERATOR = operator;
    }
  }

  /**
   * The lists are not cleared first, so a second call adds its conditions to those already parsed.
   */
  public void setSearchQuery(String query) {
    this.query = query;
    processQuery();
  }

  public String getSearchQuery() {
    return this.query;
  }

  private void processQuery() {
    if (query != null && query.length() > 0) {
      this.parseQuery(query);
    }
  }

  /**
   * Trace for "A:1.or.B:-1.and.C:1": op_matcher gives "A:1", and pattern then finds ".or.B:-1", so
   * A:1 and B:-1 go to the or list and ".and.C:1" goes to the and list. The first condition
   * therefore joins the list of the operator that follows it. When no operator is found, the whole
   * text is one condition for the default list.
   */
  protected void parseQuery(String query) {
    String first_condition = null;
    Matcher op_matcher = op_pattern.matcher(query);
    logger.finest("QUERY a procesar por el parseQuery-----------> " + query);
    if (op_matcher.find()) {
      // obtiene el primer grupo del matcher que corresponde a la primera condicion
      first_condition = op_matcher.group(1);
    } else {
      first_condition = query; // condicion unica
    }
    logger.finest("resultado para la primera condicion-----------> " + first_condition);

    // Conditions are read as runs of non-dot characters, so a value containing a dot is not kept
    // whole.
    Matcher matcher = pattern.matcher(query);
    while (matcher.find()) {
      logger.finest("numero de grupos capturados en el bucle-----------> " + matcher.groupCount());
      if (matcher.groupCount() == 2) {
        logger.finest("primer grupo capturado----define el operador unique list-------> " + matcher.group(1));
        logger.finest("segundo grupo capturado----define la condicion/valor-------> " + matcher.group(2));
        if (first_condition != null) {
          // la primera condicion va a la lista del primer operador encontrado
          ((UniqueList) lists.get(matcher.group(1).replaceAll(OP_DELIMITER, ""))).add(new SingleQuery(first_condition));
          first_condition = null; // solo atrapa la primera vez
        }
        ((UniqueList) lists.get(matcher.group(1).replaceAll(OP_DELIMITER, ""))).add(new SingleQuery(matcher.group(2)));
      }
    }
    if (first_condition != null) { //no hubo operadores a/y
      ((UniqueList) lists.get(DEFAULT_OPERATOR)).add(new SingleQuery(first_condition)); // se pone la primera condicion como and
    }

  }

  /**
   * Prints each operator's conditions as "field:value" lines between "key--> " and "<--key". The
   * sign is not printed, and key order follows the HashMap.
   */
  public String toString() {
    StringBuffer b = new StringBuffer();
    for (String k : (Set<String>) lists.keySet()) {
      b.append(k).append("--> ").append("\n");
      UniqueList l = (UniqueList) lists.get(k);
      for (int i = 0; i < l.size(); i++) {
        SingleQuery q = (SingleQuery) l.get(i);
        b.append(q.getCampo()).append(":").append(q.getValor()).append("\n");
      }
      b.append("<--").append(k).append("\n");
    }
    return b.toString();
  }

  public final class SingleQuery {

    private String valor = null;
    private String campo = null;
    private String condicion = null;
    public static final String LIKE_CONDITION = ":";
    public static final String EQUAL_CONDITION = "=";
    public static final String GREATER_CONDITION = ">";
    public static final String LESS_CONDITION = "<";

    public SingleQuery(String key, String value) {
      this.campo = key;
      this.valor = value;
      this.condicion = LIKE_CONDITION; // por defecto
    }

    public SingleQuery(String key, String value, String condicion) {
      this.campo = key;
      this.valor = value;
      this.condicion = condicion;
    }

    /**
     * The greedy first group splits at the last sign: "B:-1" gives field "B", sign ":" and value
     * "-1", while "a:b=c" gives field "a:b", sign "=" and value "c". Text with no sign gets "all:"
     * in front, so "ana" becomes field "all" with value "ana".
     */
    public SingleQuery(String query) {
      Pattern simplePattern = Pattern.compile("(^.*)(:{1}|={1}|<{1}|>)(.*$)");
      Matcher simpleMatcher = simplePattern.matcher(query);
      if (!simpleMatcher.find()) { // si no se ha encontrado el operador en la query
        query = "all:" + query;
        simpleMatcher = simplePattern.matcher(query);
      }
      // After a successful first find the matcher stands past the match, and a second find from
      // there fails, which would leave all three fields null.
      simpleMatcher.reset(); // reiniciarlo porque la busqueda ya la hizo antes 
      logger.fine("cadena a analizar: " + query);
      if (simpleMatcher.find()) {
        logger.fine("Campo obtenido de la cadena----->" + simpleMatcher.group(1));
        logger.fine("Valor obtenido de la cadena----->" + simpleMatcher.group(3));
        logger.fine("Operador obtenido de la cadena-->" + simpleMatcher.group(2));
        this.campo = simpleMatcher.group(1);
        this.valor = simpleMatcher.group(3);
        this.condicion = simpleMatcher.group(2);
      }
    }

    public String getCampo() {
      return this.campo;
    }

    public String getValor() {
      return this.valor;
    }

    public String getCondicion() {
      return this.condicion;
    }
  }
}
