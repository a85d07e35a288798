[playlist]
NumberOfEntries=1
File1=http://127.0.0.1:8765/live/radio177305_c.wav
Title1=City Beat Mix
Length1=-1
Version=2
