package net.obtaria.example;

import java.util.Date;

/** Fila de la tabla cliente, con los getters que genera el torque */
public class Cliente {

  private int clienteId;
  private String clienteNombre;
  private Date clienteAlta;

  public Cliente(int clienteId, String clienteNombre, Date clienteAlta) {
    this.clienteId = clienteId;
    this.clienteNombre = clienteNombre;
    this.clienteAlta = clienteAlta;
  }

  public int getClienteId() {
    return clienteId;
  }

  public String getClienteNombre() {
    return clienteNombre;
  }

  public Date getClienteAlta() {
    return clienteAlta;
  }
}
