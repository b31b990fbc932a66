// Plain stand-in of the host platform.
package kd.bos.inte.service;

public class InteServiceImpl {
}
