/*
 * Entry point that passes its command-line arguments straight to Camus's job runner.
 */
package com.dranevex.bdp.loom

import com.linkedin.camus.etl.kafka.CamusJob

object LoomCamusJob extends App {
  CamusJob.main(args)
}
