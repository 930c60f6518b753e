/*
 * Prints the values of a fixed list up to, but not including, the value 3, first with an enhanced
 * for loop and then with an index loop, so it prints 1 and 2 twice.
 */
package com.drarinor.test;

import java.util.Arrays;

import org.springframework.stereotype.Component;

@Component
public class TestBean {

    public void sout(){
        Integer[] ages = Arrays.asList(1, 2, 3, 4, 6).toArray(new Integer[]{});

        for (Integer age : ages) {
            if (age.equals(3)) {
                break;
            }
            System.out.println(age);
        }
        for (int i = 0; i < ages.length; i++) {
            Integer age = ages[i];
            if (age.equals(3)) {
                break;
            }
            System.out.println(age);
        }

    }
}
