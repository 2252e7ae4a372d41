package net.obtaria.torque.group;

import com.workingdogs.village.Record;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import net.obtaria.tools.xml.XmlUtils;
import net.obtaria.torque.TorqueUtils;

import org.apache.torque.TorqueException;
import org.apache.torque.util.Criteria;
import org.apache.torque.util.Transaction;

//==============================================================================

/**
 * Bean con handicap para el pager
 * usada por el paginador.
 */
public abstract class BaseGroupBean {
  
  //----------------------------------------------------------------------------
  // Declaracion de variables
  
  //----------------------------------------------------------------------------
  // VECTOR

  /** Vector almacen por defecto */
  private Vector almacen = new Vector();

  /** Posicion actual del iterato por un vector */
  protected int posicion = -1;

  /** Posicion actual del iterato por un vector sin reseteos...cagon diez */
  private int posicionActual = 0;
  
  /** Booleano que nos indica si el vector de BO esta vacio */
  protected boolean isEmpty;

  /** Numero de elementos en el vector almacen */
  protected int size = 0;
  
  //----------------------------------------------------------------------------
  // PAGINADORES

  /** Limite inferior de la query de la base de datos */
  protected int limiteInferior = -1;

  /** Limite superior de la query de la base de datos */
  protected int limiteSuperior = -1;

  /** Pagina actual dentro de los BO sobre la que se trabaja */
  protected int paginaActual = -1;

  /** Ultima pagina que se ha construido */
  protected int paginaUltima = -1;

  /** Offset actual de la consulta */
  protected int offset = -1;

  /** Limite maestro de la consulta */
  protected int limit = -1;

  /** Seleccionado */
  protected int selected = -1;

  /** Criteria query */
  protected Criteria cri = null;

  /** Numero de elementos -> total */
  private int totalSize = -1;

  //----------------------------------------------------------------------------
  // XML

  /** Cabecera del XML */
  private static final String CABECERA_XML = "<?xml version='1.0' encoding='ISO-8859-1'?>";

  /** Clave principal de result en el XML */
  private static final String RESULT_TAG = "result";

  //----------------------------------------------------------------------------
  // PROPERTIES

  /** Numero de elementos por pagina */
  private int NUM_REGISTROS_PAGINA = 10;
  
  //----------------------------------------------------------------------------
  // LOGGER
  
  /** Logger */
  private final static Logger logger = Logger.getLogger("net.obtaria.olatxu.group.BaseGroupBean");

  //----------------------------------------------------------------------------
  // FIELDS FOR SEARCH BUILDER

  /** Nombre del campo que se usa en la seleccion */
  protected String dbField;

  //----------------------------------------------------------------------------
  //
  //----------------------------------------------------------------------------

  public void setNumeroElementosPorPagina(int numero) {
    NUM_REGISTROS_PAGINA = numero;
  }
  
  public int getNumeroElementosPorPagina() {
    return NUM_REGISTROS_PAGINA;
  }

  /**
   * Seteador del criteria que se usa en este bean
   */
  public void setCriteria(Criteria cri) {
    this.cri = cri;
  }

  /**
   * Getter del critreria
   */
  public Criteria getCriteria() {
    return cri;
  }
  
  /**
   * Metodo para determinar cual es la ultima pagina una vez que
   * se ha realizado una consulta
   */
  public void setPaginaUltima(int registros) {
    // Pages are zero-based. With 10 per page, 25 records give 25/10 = 2, so pages 0 to 2. 30
    // records give 30/10 - 1 = 2. 0 records give -1. NUM_REGISTROS_PAGINA must not be 0, or the
    // division throws ArithmeticException.
    // construimos la referencia a la pagina ultima
    if (registros % NUM_REGISTROS_PAGINA == 0) {
      paginaUltima = registros / NUM_REGISTROS_PAGINA - 1;
    } else {
      paginaUltima = registros / NUM_REGISTROS_PAGINA;
    }
  }
  
  /**
   * Getter de la ultima pagina
   */
  public int getPaginaUltima() {
    return paginaUltima;
  }
  
  /**
   * Metodo que devuelve el numero de pagina para la siguiente pagina
   */
  public int getPaginaSiguiente() {
    return paginaActual + 1;
  }
  
  /**
   * Metodo que devuelve el numero de pagina para la pagina anterior
   */
  public int getPaginaAnterior() {
    return paginaActual - 1;
  }

  /* Actualiza los valores paginadores contenidos en getNumRegistrosPagina y paginaActual */
  protected void setLimitesPaginacion() {
    // paginaActual must already hold a zero-based page; with its initial -1 the offset comes out
    // negative. With 10 per page and page 2 this gives lower 20, upper 30 and limit 10.
    limiteInferior = NUM_REGISTROS_PAGINA * paginaActual;
    offset = limiteInferior;
    limiteSuperior = (NUM_REGISTROS_PAGINA * paginaActual) + NUM_REGISTROS_PAGINA;
    // The limit always equals NUM_REGISTROS_PAGINA.
    limit = limiteSuperior - limiteInferior;
  }

  /**
   * Obtenemos el OFFSET
   */
  public int getOffset() {
    return offset;
  }

  /**
   * En el caso de que este bean administre un solo objeto, o uno en
   * concreto, este metodo lo resuelve
   */
  public int getSelectedId() {
    return selected;
  }

  /**
   * Determinacion del elemento seleccionado
   */
  public void setSelectedId(int selected) {
    this.selected = selected;
  }

  /**
   * Obtenemos el LIMIT
   */
  public int getLimit() {
    return limit;
  }
  
  /**
   * REseteo de la posicion iniciadora de los iteradores
   */
  public void restartPosicion() {
    // posicion goes back to -1 because next() increments it before getNext() reads it, so the
    // first read lands on index 0.
    setPosicionActual(0);
    setPosicion(-1);
  }
  
  /**
   * Paginador: Setter de la pag actual sobre la que se esta trabajando sobre la base
   * de datos
   */
  public void setPaginaActual(int paginaActual) {
    this.paginaActual = paginaActual;
  }

  /**
   * Paginador: Getter de la pag actual sobre la que se esta trabajando
   */
  public int getPaginaActual() {
    return paginaActual;
  }

  /**
   * Setter de la posicion actual el vector de BO's
   */
  public void setPosicion(int posicion) {
    this.posicion = posicion;
  }

  /**
   * Setter de la posicion definitiva
   */
  public void setPosicionActual(int posicionActual) {
    this.posicionActual = posicionActual;
  }

  /**
   * Setter del limiteInferior del paginador
   */
  public void setLimiteInferior(int limiteInferior) {
    this.limiteInferior = limiteInferior;
  }

  /**
   * Setter del limiteSuperior del paginador
   */
  public void setLimiteSuperior(int limiteSuperior) {
    this.limiteSuperior = limiteSuperior;
  }

  /**
   * Getter del limiteinferior
   */
  public int getLimiteInferior() {
    return limiteInferior;
  }

  /**
   * Getter del limite superior del paginador
   */
  public int getLimiteSuperior() {
    return limiteSuperior;
  }

  /**
   * Seteador de is empty
   */
  public void setIsEmpty(boolean isEmpty) {
    this.isEmpty = isEmpty;
  }

  /**
   * Getter de is empty
   */
  public boolean getIsEmpty() {
    return isEmpty;
  }
  
  /**
   * Metodo para usar como conector en doble while
   */
  public boolean next() {
    // posicionActual only bounds the walk against size, while posicion is the index getNext()
    // reads. next() must be called before each getNext().
    if (posicionActual < size) {
      posicion++;
      posicionActual++;
      return true;
    } else {
      return false;
    }
  }

  /** Metodo que construye el VECTOR a partir de un ArrayList */
  protected void createVector(List list) {
    // The list replaces whatever almacen held, and isEmpty tells whether it has any element.
    almacen = new Vector();
    size = 0;
    if(!list.isEmpty()) {
      setIsEmpty(false);
      Iterator iterator = list.iterator();
      while(iterator.hasNext()) {
        almacen.add(iterator.next());
        size++;
      }
    } else {
      setIsEmpty(true);
    }
  }

  /** Metodo para agregar elementos en el vector almacen */
  public void setElemento(Object elemento) {
    // size is counted by hand beside almacen. next() and size() read this counter, so every add or
    // remove must adjust it.
    almacen.add(elemento);
    size++;
    setIsEmpty(false);
  }

  /** Metodo que nos devuelve el siguiente elemento */
  public Object getNext() {
    return almacen.get(posicion);
  }

  /**
   * Obtenemos el elemento que queramos del vector BO
   */
  public Object get(int indice) {
    return almacen.get(indice);
  }

  /** Metodo para borrar un elemento del almacen */
  public void removeElemento(int indice) {
    almacen.remove(indice);
    size--;
  }

  /** Devuelve el tamanio del vector */
  public int size() {
    if(!isEmpty) {
      return size;
    } else {
      return 0;
    }
  }

  /**
   * Obtencion de la conexion de transaccion
   */
  public Connection getTransConnection(String database) throws TorqueException {
    Connection con = null;
    try {
      con = Transaction.begin(database);
    } catch (TorqueException e) {
      logger.severe("error: " + e.getMessage());
      throw e;
    }
    return con;
  }

  /**
   * Obtencion de la conexion de transaccion por defecto
   */
  public Connection getTransConnection() throws TorqueException {
    Connection con = null;
    try {
      con = Transaction.begin(getDatabaseName());
    } catch (TorqueException e) {
      logger.severe("error: " + e.getMessage());
      throw e;
    }
    return con;
  }

  /**
   * Metodo que debe devolver el nombre de la base de datos
   */
  public abstract String getDatabaseName();

  /**
   * Ejecutamos un commit
   */
  public void commit(Connection con) throws TorqueException {
    try {
      Transaction.commit(con);
    } catch (TorqueException e) {
      logger.severe("error: " + e.getMessage());
      throw e;
    }
  }

  /**
   * Rollback
   */
  public void safeRollback(Connection con) {
    Transaction.safeRollback(con);
  }
  
  /** Guardamos el vector que reciba del buscador y su total y mas cosas :p */
  public void setElementos(Criteria cri, boolean calculaPaginacion) throws TorqueException {
    // The count runs on a clone so that the COUNT column added by getTotalSize never reaches cri.
    // It also runs before offset and limit are set, so it covers every matching row.
    Criteria criteria = TorqueUtils.fashionClone(cri, false);
    int totalSize = getTotalSize(criteria);
    if (calculaPaginacion) {
      setPaginaUltima(totalSize);
      setLimitesPaginacion();
      // Paging goes on the original criteria, the one passed to abstractSelect.
      cri.setOffset(getLimiteInferior());
      cri.setLimit(getLimiteSuperior() - getLimiteInferior());
    }
    try {
      createVector(abstractSelect(cri));
      // The field is updated only when the select succeeds; otherwise it keeps its previous value,
      // -1 at first.
      this.totalSize = totalSize;
    } catch (TorqueException te) {
      te.printStackTrace();
      throw te;
    }
  }

  /**
   * Getter del numero total de elementos de la consulta original................
   */
  public int getTotalSize() {
    return totalSize;
  }
  
  /**
   * Metodo abstracto que debe devolver una List de objetos con los
   * elementos de la consulta y que regule los criteria, paginacion
   * ordenacion :)
   */
  public abstract List abstractSelect(Criteria cri) throws TorqueException;

  /**
   * Obtenemos el numero total de registros que hay en la consulta
   */
  private int getTotalSize(Criteria cri) throws TorqueException {
    int total = 0;
    String options = null;
    String campo = null;

    // OPCIONES DE SELECCION Y DIFERENCIACION
    List modifiers = cri.getSelectModifiers();
    Iterator iterator = modifiers.iterator();
    while(iterator.hasNext()) {
      String valor = (String) iterator.next();
      // Any select modifier starting with DISTINCT turns the count into COUNT(DISTINCT dbField).
      // dbField must be set before counting.
      if(valor.startsWith("DISTINCT")) {
        options = "DISTINCT ";
      }
    }

    if(options != null) {
      campo = new StringBuffer().append(options).append(dbField).toString();
    } else {
      campo = dbField;
    }
    cri.addSelectColumn(new StringBuffer().append("COUNT(")
      .append(campo).append(")").toString());
    try {
      // Village record values are 1-based, so this reads the first column of the first record. Any
      // exception is printed and rethrown as a TorqueException.
      total = ((Record) abstractVillageRecords(cri).get(0))
        .getValue(1).asInt();
    } catch (Exception se) {
      se.printStackTrace();
      throw new TorqueException(se);
    }
    return total;
  }

  public abstract List abstractVillageRecords(Criteria cri) throws TorqueException;

  /** Metodo de salvado pre requiere getTransConnection */
  public void save() throws TorqueException {
    // The same connection is used for the save and the commit. Any exception, the commit's too,
    // rolls back and is rethrown as a TorqueException with its cause. Either way the iteration
    // position is reset.
    Connection con = getTransConnection();
    try {
      abstractSave(con);
      commit(con);
    } catch (Exception e) {
      e.printStackTrace();
      safeRollback(con);
      throw new TorqueException(e);
    } finally {
      restartPosicion();
    }
  }

  /** Metodo abstracto a codificar */
  public abstract void abstractSave(Connection con) throws TorqueException;
  
  /** Metodo de borrado */
  public void del() throws TorqueException {
    Connection con = getTransConnection();
    try {
      abstractDel(con);
      commit(con);
    } catch (Exception e) {
      // This mirrors save(), except that the exception is not printed before the rollback.
      safeRollback(con);
      throw new TorqueException(e);
    } finally {
      restartPosicion();
    }
  }

  public abstract void abstractDel(Connection con) throws TorqueException;
  
  //----------------------------------------------------------------------------
  //
  //	XML
  //
  //----------------------------------------------------------------------------
  
  /**
   * Metodo para construir el XML del VECTOR de BO's con el formato unicode por defecto
   */
  public StringBuffer buildXml() {
    return buildXml("UTF-8");
  }
  
  /**
   * Metodo para construir el XML del VECTOR de BO's con el formato de caracteres
   * que se indique
   */
  public StringBuffer buildXml(String encoding) {
    StringBuffer xml = new StringBuffer();
    String padre = null;
    String nodo = null;
    // The walk starts from the current position and is not reset first, so call restartPosicion()
    // beforehand to include every element. Afterwards the position sits at the end.
    while(next()) {
      Object elemento = getNext();
      padre = elemento.getClass().getName();
      // The tag is the simple class name: "a.b.Foo" gives "Foo", and "getFoo" is passed to
      // buildXmlFromBean.
      nodo = padre.substring(padre.lastIndexOf(".")+1, padre.length());
      XmlUtils.appendTag(xml, nodo
                           , XmlUtils.buildXmlFromBean(
                               elemento, new StringBuffer().append("get").append(nodo).toString()).toString());
    }
    logger.fine("FINAL: " + xml);
    return XmlUtils.wrapXmlRequest(xml, encoding);
  }

  /**
   * Metodo para construir el XML del VECTOR de BO's con el formato unicode por defecto y los campos que se
   * utilizaran para construir los nodos correspondientes
   */
  public StringBuffer buildXml(String[] fields, String[] mask) {
    return buildXml(fields, mask, "UTF-8");
  }

    /**
     * Metodo para construir el XML del VECTOR de BO's con el formato de caracteres
     * que se indique y el nombre de las etiquetas que se le pasen ademas de utilizar los campos que se
     * indican para contruir los nodos correspondientes
     */
  public StringBuffer buildXml(String[] fields, String[] mask, String encoding) {
    // This variant reads almacen directly, so the iteration position neither matters nor changes.
    return XmlUtils.wrapXmlRequest(XmlUtils.buildXmlFromList(new StringBuffer(), almacen, fields, mask, false, null), encoding);
  }
  
  /**
   * Getter de almacen
   */
  public Vector getAlmacen() {
    return this.almacen;
  }

  /**
   * Setter de almacen
   */
  public void setAlmacen(Vector almacen) {
    this.almacen = almacen;
    this.size = almacen.size();
    setIsEmpty(almacen.isEmpty());
  }
  
}//________________________________________________________________________________BaseGroupBean
