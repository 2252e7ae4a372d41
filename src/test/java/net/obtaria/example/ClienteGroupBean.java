/*
 * Maps the cliente table onto the group bean. abstractSelect adds the three columns to the
 * caller's criteria, runs it through abstractVillageRecords and builds one Cliente per record.
 * abstractSave inserts each stored Cliente through one prepared statement, and abstractDel deletes
 * the row with the selected id. Both writers use the Connection they are given, and they rethrow
 * SQL errors as TorqueException.
 */
package net.obtaria.example;

import com.workingdogs.village.Record;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.obtaria.torque.group.BaseGroupBean;

import org.apache.torque.TorqueException;
import org.apache.torque.util.BasePeer;
import org.apache.torque.util.Criteria;

/** Group bean de la tabla cliente: guarda las filas que tiene y borra la seleccionada */
public class ClienteGroupBean extends BaseGroupBean {

  public ClienteGroupBean() {
    // BaseGroupBeanTest changes only dbField and gets different results: a missing column makes
    // setElementos throw, and cliente_nombre with distinct counts 5 names, so this column feeds
    // the bean's counting.
    dbField = "cliente.cliente_id";
  }

  public String getDatabaseName() {
    return Ejemplo.BASE;
  }

  public List abstractSelect(Criteria cri) throws TorqueException {
    cri.addSelectColumn("cliente.cliente_id");
    cri.addSelectColumn("cliente.cliente_nombre");
    cri.addSelectColumn("cliente.cliente_alta");
    List clientes = new ArrayList();
    try {
      Iterator iterator = abstractVillageRecords(cri).iterator();
      while (iterator.hasNext()) {
        Record r = (Record) iterator.next();
        // Record values are 1-based and follow the order of the addSelectColumn calls above, so
        // reordering those calls breaks this constructor.
        clientes.add(new Cliente(r.getValue(1).asInt(), r.getValue(2).asString(), r.getValue(3).asDate()));
      }
    } catch (Exception e) {
      throw new TorqueException(e);
    }
    return clientes;
  }

  public List abstractVillageRecords(Criteria cri) throws TorqueException {
    return BasePeer.doSelect(cri);
  }

  /** Inserta las filas del almacen */
  public void abstractSave(Connection con) throws TorqueException {
    try {
      PreparedStatement ps = con.prepareStatement("INSERT INTO cliente VALUES (?, ?, ?)");
      for (int i = 0; i < getAlmacen().size(); i++) {
        Cliente c = (Cliente) get(i);
        ps.setInt(1, c.getClienteId());
        ps.setString(2, c.getClienteNombre());
        // The alta date must be set here, because getTime on a null date throws outside the
        // SQLException catch.
        ps.setDate(3, new java.sql.Date(c.getClienteAlta().getTime()));
        ps.executeUpdate();
      }
    } catch (SQLException e) {
      throw new TorqueException(e);
    }
  }

  /** Borra el cliente seleccionado: si no existe es un error */
  public void abstractDel(Connection con) throws TorqueException {
    try {
      PreparedStatement ps = con.prepareStatement("DELETE FROM cliente WHERE cliente_id = ?");
      ps.setInt(1, getSelectedId());
      // Zero affected rows means no cliente had that id, so deleting the same id twice fails the
      // second time.
      if (ps.executeUpdate() == 0) {
        throw new TorqueException("no existe el cliente " + getSelectedId());
      }
    } catch (SQLException e) {
      throw new TorqueException(e);
    }
  }
}
