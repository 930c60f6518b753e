/*
 * Runs main on a free port and checks that the stdout lines made only of digits are exactly 1, 2,
 * 1, 2, in that order.
 */
package com.drarinor.test;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class TestApplicationTest {

    @Test
    void mainStartsTheAppAndPrintsOneTwoFromEachLoop(CapturedOutput output) {
        // Port 0 lets Tomcat choose a free port, and main leaves the context open.
        TestApplication.main(new String[] {"--server.port=0"});

        assertThat(output.getOut().lines().filter(line -> line.matches("\\d+")))
                .containsExactly("1", "2", "1", "2");
    }
}
