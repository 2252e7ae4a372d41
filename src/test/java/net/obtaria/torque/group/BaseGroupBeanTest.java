/*
 * Tests ClienteGroupBean over the real cliente table. It covers paging fields worked out from the
 * page number and the total, errors from bad columns and a distinct count. It also covers walking
 * the stored rows and writing them as XML, and inserts and deletes that commit or roll back as
 * one. Torque stays started across tests and earlier tests leave rows behind, so each test that
 * reads the table first reloads the rows it needs with Ejemplo.cargar.
 */
package net.obtaria.torque.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import net.obtaria.example.Cliente;
import net.obtaria.example.ClienteGroupBean;
import net.obtaria.example.Ejemplo;
import net.obtaria.torque.TorqueUtils;

import org.apache.torque.Torque;
import org.apache.torque.TorqueException;
import org.apache.torque.util.Criteria;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BaseGroupBeanTest {

  @Before
  public void preparar() throws Exception {
    if (!Torque.isInit()) {
      Ejemplo.preparar();
    }
  }

  private static ClienteGroupBean pagina(int pagina) throws TorqueException {
    ClienteGroupBean clientes = new ClienteGroupBean();
    clientes.setPaginaActual(pagina);
    // Sorting by id fixes which rows fall on each page, so page 2 of 25 starts at client 21.
    clientes.setElementos(TorqueUtils.addAscendingOrder(new Criteria(), "cliente.cliente_id"), true);
    return clientes;
  }

  private static Document parsear(StringBuffer xml) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(xml.toString().getBytes("UTF-8")));
  }

  @Test
  public void paginaLosResultados() throws Exception {
    Ejemplo.cargar(25);
    ClienteGroupBean clientes = pagina(2);
    assertEquals(25, clientes.getTotalSize());
    // With pages of ten counted from 0, 25 rows fill pages 0, 1 and 2: the last is 2 and the one
    // after 2 is given as 3. The offset is 2 * 10 = 20, and the page holds the five rows 21 to 25.
    assertEquals(2, clientes.getPaginaUltima());
    assertEquals(3, clientes.getPaginaSiguiente());
    assertEquals(1, clientes.getPaginaAnterior());
    assertEquals(20, clientes.getOffset());
    assertEquals(10, clientes.getLimit());
    assertEquals(5, clientes.size());
    assertEquals(21, ((Cliente) clientes.get(0)).getClienteId());

    Ejemplo.cargar(30);
    clientes = pagina(0);
    // 30 rows fill exactly pages 0 to 2, so the last page is still 2, not 3.
    assertEquals(2, clientes.getPaginaUltima());
    assertEquals(10, clientes.size());

    // el mismo bean con otras consultas: cada una cambia las filas guardadas
    Criteria ninguno = new Criteria();
    TorqueUtils.addEqualCriteria(ninguno, "cliente.cliente_id", "0");
    // Each call replaces what the bean held: no match leaves it empty, and an empty criteria
    // without paging brings back all 30 rows.
    clientes.setElementos(ninguno, false);
    assertEquals(0, clientes.size());
    clientes.setElementos(new Criteria(), false);
    assertEquals(30, clientes.size());
  }

  @Test
  public void losFallosDeLaConsultaSeLanzan() throws Exception {
    Ejemplo.cargar(3);
    ClienteGroupBean clientes = new ClienteGroupBean();
    assertThrows(TorqueException.class,
            () -> clientes.setElementos(TorqueUtils.addAscendingOrder(new Criteria(), "cliente.no_existe"), false));
    clientes.dbField = "cliente.no_existe";
    // Only dbField differs from a working call, so setElementos uses it even with an empty
    // criteria, and a missing column fails there too.
    assertThrows(TorqueException.class, () -> clientes.setElementos(new Criteria(), false));
  }

  @Test
  public void cuentaConDistinct() throws Exception {
    Ejemplo.cargar(30);
    ClienteGroupBean clientes = new ClienteGroupBean();
    clientes.dbField = "cliente.cliente_nombre";
    Criteria c = new Criteria();
    c.setDistinct();
    clientes.setElementos(c, false);
    // Thirty rows cycle through five names, so a distinct count on the name column gives 5, not
    // 30.
    assertEquals(5, clientes.getTotalSize());
  }

  @Test
  public void recorreYEscribeLasFilasEnXml() throws Exception {
    ClienteGroupBean clientes = new ClienteGroupBean();
    // The name carries & and angle brackets to test escaping, and the second row's null date tests
    // empty output.
    clientes.setElemento(new Cliente(1, "Ana & <Benito>", Date.valueOf("2024-01-01")));
    clientes.setElemento(new Cliente(2, "Carmen", null));
    assertTrue(clientes.next());
    assertEquals(1, ((Cliente) clientes.getNext()).getClienteId());
    // next and getNext move a cursor that buildXml also walks, so the cursor is reset before
    // writing.
    clientes.restartPosicion();

    Document xml = parsear(clientes.buildXml());
    assertEquals("result", xml.getDocumentElement().getTagName());
    assertEquals(2, xml.getElementsByTagName("Cliente").getLength());
    Element fila = (Element) xml.getElementsByTagName("Cliente").item(0);
    assertEquals(3, fila.getChildNodes().getLength());
    assertEquals("1", fila.getElementsByTagName("ClienteId").item(0).getTextContent());
    // The parsed text equals the raw name, so &, < and > were escaped when written.
    assertEquals("Ana & <Benito>", fila.getElementsByTagName("ClienteNombre").item(0).getTextContent());
    assertEquals("2024-01-01", fila.getElementsByTagName("ClienteAlta").item(0).getTextContent());
    // A getter that returns null writes an empty tag.
    assertEquals("", xml.getElementsByTagName("ClienteAlta").item(1).getTextContent());
    // sin restartPosicion no hay mas filas
    assertEquals(0, parsear(clientes.buildXml()).getElementsByTagName("Cliente").getLength());
    clientes.restartPosicion();
    // After the reset, the encoding argument changes only the header, and rows still use their
    // class name as the tag.
    assertTrue(clientes.buildXml("ISO-8859-1").toString().startsWith("<?xml version='1.0' encoding='ISO-8859-1'?><result><Cliente>"));

    clientes.removeElemento(0);
    assertEquals(1, clientes.size());
    // The header defaults to UTF-8, and each field is written under its mask tag inside the
    // class-name element.
    assertEquals("<?xml version='1.0' encoding='UTF-8'?><result><Cliente><id>2</id><nombre>Carmen</nombre></Cliente></result>",
            clientes.buildXml(new String[] {"ClienteId", "ClienteNombre"}, new String[] {"id", "nombre"}).toString());

    // setAlmacen replaces the stored rows with the given Vector, so size counts only the two new
    // ones.
    clientes.setAlmacen(new Vector(Arrays.asList(new Cliente(3, "David", null), new Cliente(4, "Elena", null))));
    assertEquals(2, clientes.size());
  }

  @Test
  public void guardaYBorraEnUnaTransaccion() throws Exception {
    Ejemplo.cargar(3);
    ClienteGroupBean altas = new ClienteGroupBean();
    altas.setElemento(new Cliente(4, "Nuevo", Date.valueOf("2024-02-01")));
    // save commits the new row, so the count goes from the three loaded rows to 4.
    altas.save();
    assertEquals(4, Ejemplo.cuenta());

    // el 5 se deshace al fallar el 1, que ya existe
    ClienteGroupBean repetidos = new ClienteGroupBean();
    repetidos.setElemento(new Cliente(5, "Otro", Date.valueOf("2024-02-01")));
    repetidos.setElemento(new Cliente(1, "Repetido", Date.valueOf("2024-02-01")));
    try {
      // Client 5 is inserted before the duplicate key 1 fails; the count staying at 4 shows the
      // whole save was rolled back.
      repetidos.save();
      fail("el cliente 1 ya existe");
    } catch (TorqueException e) {
      assertEquals(4, Ejemplo.cuenta());
    }

    // la base rechaza el commit: el alta se deshace y save() lo lanza
    ClienteGroupBean sinCommit = new ClienteGroupBean() {
      public Connection getTransConnection() throws TorqueException {
        Connection con = super.getTransConnection();
        // The proxy passes every call to the real connection except commit, which rolls back and
        // throws. This shows save turns a refused commit into a TorqueException and stores
        // nothing.
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] {Connection.class},
          (proxy, metodo, args) -> {
            if (metodo.getName().equals("commit")) {
              con.rollback();
              throw new SQLException("commit rechazado");
            }
            try {
              return metodo.invoke(con, args);
            } catch (InvocationTargetException e) {
              // Unwrapping rethrows the real exception instead of the reflection wrapper, so save
              // sees the same error it would get without the proxy.
              throw e.getCause();
            }
          });
      }
    };
    sinCommit.setElemento(new Cliente(5, "Otro", Date.valueOf("2024-02-01")));
    assertThrows(TorqueException.class, sinCommit::save);
    assertEquals(4, Ejemplo.cuenta());

    altas.setSelectedId(4);
    altas.del();
    assertEquals(3, Ejemplo.cuenta());
    try {
      // Client 4 is gone, so the second delete changes no row and must throw, leaving the count at
      // 3.
      altas.del();
      fail("el cliente 4 ya no existe");
    } catch (TorqueException e) {
      assertEquals(3, Ejemplo.cuenta());
    }
  }
}
