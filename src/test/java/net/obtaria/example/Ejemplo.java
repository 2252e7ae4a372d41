/*
 * Runnable example of the library. preparar starts Torque, creates the cliente table and registers
 * its columns in the database map. cargar refills the table with numbered rows. main turns a
 * search string into a sorted, paged criteria, prints the paging fields and the XML, then inserts
 * and deletes client 100. preparar has to run first, because every other step takes its
 * connections from Torque.
 */
package net.obtaria.example;

import java.sql.Connection;
import java.time.LocalDate;

import net.obtaria.tools.ajax.AjaxUtils;
import net.obtaria.torque.TorqueUtils;

import org.apache.torque.Torque;
import org.apache.torque.TorqueException;
import org.apache.torque.map.DatabaseMap;
import org.apache.torque.map.TableMap;
import org.apache.torque.util.Criteria;

/**
 * Ejemplo de uso de la libreria sobre HSQLDB en memoria.
 * Argumentos: query de busqueda, pagina y query de orden.
 */
public class Ejemplo {

  public static final String BASE = "ejemplo";
  private static final String[] NOMBRES = {"Ana", "Benito", "Carmen", "David", "Elena"};

  public static void main(String[] args) throws Exception {
    // The default matches names containing a, which skips only Benito (ids 2, 7, 12), or ids above
    // 10, which adds back 12: ten of the twelve rows loaded below, the total: 10 that
    // TorqueUtilsTest expects.
    String query = args.length > 0 ? args[0] : "nombre:a.or.id>10";
    int pagina = args.length > 1 ? Integer.parseInt(args[1]) : 0;
    // The number after the colon picks the direction: in the order tests 1 gives ASC, -1 gives
    // DESC and 2 adds no column.
    String orden = args.length > 2 ? args[2] : "cliente.cliente_nombre:1";
    preparar();
    cargar(12);

    AjaxUtils.DinamicGridBean dg = new AjaxUtils.DinamicGridBean();
    dg.setQuery(query);
    Criteria criteria = new ClienteManager().buscar(dg);
    TorqueUtils.addOrderBy(criteria, orden);
    ClienteGroupBean clientes = new ClienteGroupBean();
    // The page is set before the rows are loaded, the same order the paging tests use: there, page
    // 2 of 25 rows gives offset 20, limit 10 and five rows.
    clientes.setPaginaActual(pagina);
    clientes.setElementos(criteria, true);
    System.out.println("total: " + clientes.getTotalSize());
    System.out.println("pagina: " + clientes.getPaginaActual() + ", siguiente: " + clientes.getPaginaSiguiente()
            + ", anterior: " + clientes.getPaginaAnterior() + ", ultima: " + clientes.getPaginaUltima());
    System.out.println("offset: " + clientes.getOffset() + ", limit: " + clientes.getLimit());
    System.out.println(clientes.buildXml());
    // With field and mask arrays only the two named getters are written, under the tags id and
    // nombre.
    System.out.println(clientes.buildXml(new String[] {"ClienteId", "ClienteNombre"}, new String[] {"id", "nombre"}));

    ClienteGroupBean alta = new ClienteGroupBean();
    alta.setElemento(new Cliente(100, "Nuevo", java.sql.Date.valueOf(LocalDate.now())));
    // save works as one transaction: in the tests a failing insert also undoes the inserts before
    // it.
    alta.save();
    System.out.println("guardado el cliente 100, clientes: " + cuenta());
    alta.setSelectedId(100);
    // del removes the row with the selected id, so the count returns to the twelve rows cargar
    // loaded.
    alta.del();
    System.out.println("borrado el cliente 100, clientes: " + cuenta());
    TorqueUtils.stopTorque();
  }

  /** Arranca el torque, crea la tabla cliente y la registra en el mapa de la base como un map builder */
  public static void preparar() throws Exception {
    TorqueUtils.startTorque(Ejemplo.class.getResourceAsStream("/torque.properties"));
    Connection con = Torque.getConnection(BASE);
    con.createStatement().execute("CREATE TABLE IF NOT EXISTS cliente (cliente_id INTEGER PRIMARY KEY,"
            + " cliente_nombre VARCHAR(50), cliente_alta DATE)");
    Torque.closeConnection(con);
    DatabaseMap mapa = Torque.getDatabaseMap(BASE);
    mapa.addTable("cliente");
    TableMap tabla = mapa.getTable("cliente");
    // Registering the table and its columns lets criteria built on cliente.* names resolve without
    // generated map classes; the sample value given for each column gives its type.
    tabla.addPrimaryKey("cliente_id", Integer.valueOf(0));
    tabla.addColumn("cliente_nombre", "");
    tabla.addColumn("cliente_alta", new java.util.Date());
  }

  /** Deja n clientes: ids 1 a n, nombres en rueda y un alta por dia desde el 1 de enero de 2024 */
  public static void cargar(int n) throws Exception {
    Connection con = Torque.getConnection(BASE);
    // Deleting first makes every call leave exactly n rows, whatever earlier runs or tests
    // inserted.
    con.createStatement().execute("DELETE FROM cliente");
    Torque.closeConnection(con);
    ClienteGroupBean altas = new ClienteGroupBean();
    for (int i = 1; i <= n; i++) {
      // With five names, a name repeats every five ids: id 7 gets NOMBRES[1], Benito. Id i is
      // dated i - 1 days after the first, so id 10 falls nine days later.
      altas.setElemento(new Cliente(i, NOMBRES[(i - 1) % NOMBRES.length],
              java.sql.Date.valueOf(LocalDate.of(2024, 1, 1).plusDays(i - 1))));
    }
    altas.save();
  }

  /** Numero de clientes de la tabla */
  public static int cuenta() throws TorqueException {
    ClienteGroupBean todos = new ClienteGroupBean();
    // An empty criteria without paging selects every row, so the total is the table's row count.
    todos.setElementos(new Criteria(), false);
    return todos.getTotalSize();
  }
}
