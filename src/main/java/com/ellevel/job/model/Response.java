package com.ellevel.job.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A job's heartbeat or result, with the id of its request and the node that ran it.
 */
@Data
@NoArgsConstructor
public class Response {
  private String id;
  private String clusterId;
  private String nodeId;
  /**
   * Null on a heartbeat.
   */
  private com.ellevel.model.responses.Response response;

  public Response(String id, String clusterId, String nodeId) {
    this.id = id;
    this.clusterId = clusterId;
    this.nodeId = nodeId;
  }
}
