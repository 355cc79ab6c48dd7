package com.atlassian.faila

/**
 * Retries the assertion until it passes, for what the running service does in the background.
 */
fun eventually(seconds: Int = 20, assertion: () -> Unit) {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (true) {
        try {
            return assertion()
        } catch (e: AssertionError) {
            // The deadline is checked only after a failure, so a slow assertion can run past it
            // once.
            if (System.currentTimeMillis() > deadline) throw e
            Thread.sleep(200)
        }
    }
}
